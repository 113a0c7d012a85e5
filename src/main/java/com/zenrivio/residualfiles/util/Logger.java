package com.zenrivio.residualfiles.util;

/**
 * Logging facade whose info and error methods discard every message.
 */
public final class Logger
{
    public static void info(String path, String msg) {
    }

    public static void error(String path, String msg) {
    }
}
