// Stand-in for the ad service's banner view: calls no ad network; once a request is loaded it
// shows a plain "Ad" placeholder until it is destroyed.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PublisherAdView extends TextView
{
    public PublisherAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(PublisherAdRequest request)
    {
        setBackgroundColor(0xffdddddd);
        setTextColor(0xff000000);
        setText("Ad");
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void destroy()
    {
        setBackground(null);
        setText("");
    }
}
