package lib.common.agora.live.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The handler the engine is first created with; it leaves every event to the engine's defaults.
 */
public class EngineEventHandler extends IRtcEngineEventHandler {
}
