// Stand-in for the Facebook Audience Network's AdSettings: accepts the call, nothing more.
package com.facebook.ads;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
    }
}
