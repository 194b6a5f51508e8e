// Stand-in for the ad service's PublisherAdRequest: an empty request, built as the app builds it.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest
{
    public static class Builder
    {
        public PublisherAdRequest build()
        {
            return new PublisherAdRequest();
        }
    }
}
