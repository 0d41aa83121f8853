package io.agora.rtc.video;

/**
 * Stand-in for the Agora RTC engine's beauty effect levels (see io.agora.rtc.RtcEngine).
 */
public class BeautyOptions {
    /**
     * These are final here, unlike the Agora SDK's settable fields.
     */
    public final int lighteningContrastLevel;
    public final float lighteningLevel;
    public final float smoothnessLevel;
    public final float rednessLevel;
    public final float sharpnessLevel;

    public BeautyOptions(int lighteningContrastLevel, float lighteningLevel, float smoothnessLevel, float rednessLevel, float sharpnessLevel) {
        this.lighteningContrastLevel = lighteningContrastLevel;
        this.lighteningLevel = lighteningLevel;
        this.smoothnessLevel = smoothnessLevel;
        this.rednessLevel = rednessLevel;
        this.sharpnessLevel = sharpnessLevel;
    }
}
