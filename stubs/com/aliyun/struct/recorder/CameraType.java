// Stand-in for the short-video SDK's camera choice.
package com.aliyun.struct.recorder;

/**
 * Only FRONT here; the SDK also has BACK.
 */
public enum CameraType { FRONT }
