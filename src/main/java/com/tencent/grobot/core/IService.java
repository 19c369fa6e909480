package com.tencent.grobot.core;

/**
 * A service that GRobotManager creates by class name and hands out by key.
 */
public interface IService {
}
