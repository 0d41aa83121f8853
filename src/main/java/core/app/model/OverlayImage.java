package core.app.model;

/**
 * An image the dashboard places over the live stream; position and size come as text.
 * The database fills the fields.
 */
public class OverlayImage {
    private String x;
    private String y;
    private String height;
    private String width;
    private String image_url;

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public String getHeight() {
        return height;
    }

    public String getWidth() {
        return width;
    }

    public String getImage_url() {
        return image_url;
    }
}
