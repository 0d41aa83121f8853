package core.app.model;

/**
 * One bucket of an analytics answer: a key with its document count, and a readable label with its
 * own count (the label is empty where the key has none).
 */
public class AnalyticsBucket {
    private final String key;
    private final Long docCount;
    private final String label;
    private final Long labelDocCount;

    public AnalyticsBucket(String key, Long docCount, String label, Long labelDocCount) {
        this.key = key;
        this.docCount = docCount;
        this.label = label;
        this.labelDocCount = labelDocCount;
    }

    public String getKey() {
        return key;
    }

    public Long getDocCount() {
        return docCount;
    }

    public String getLabel() {
        return label;
    }

    public Long getLabelDocCount() {
        return labelDocCount;
    }
}
