// Stand-in for the short-video SDK's flash setting.
package com.aliyun.struct.recorder;

/**
 * Only ON here; the SDK also has OFF and AUTO.
 */
public enum FlashType { ON }
