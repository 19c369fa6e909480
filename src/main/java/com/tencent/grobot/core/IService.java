package com.tencent.grobot.core;

/**
 * A service that GRobotManager creates by name on first use (ImageService, VoiceService).
 */
public interface IService {
}
