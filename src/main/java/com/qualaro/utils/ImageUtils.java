package com.qualaro.utils;

/**
 * Small view, image, date and network helpers the screens share.
 */
public class ImageUtils {

    // Product media pager

    // Delivery chooser

    // Live broadcast
}
