/*
 * Ways an animation can be shared to Facebook; Unset makes the publisher ask.
 */
package com.belnonia.hyperion.publishers;

public enum FacebookPublishOption {
    Unset,
    Mp4Video,
    ImgurAnonymous,
    ImgurAuthenticated,
}
