package com.velronia.commons.util;

/**
 * The name that some files use for {@link CommonUtils}; it serves the same static members.
 */
public class FileUtil extends CommonUtils {
}
