package com.fenreria.sdk;

/**
 * An ad of type "ssp".
 */
public class SspAdvertData extends AdvertData {
}
