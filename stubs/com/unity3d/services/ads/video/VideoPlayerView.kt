// Stand-in for Unity Ads' video player view (an ad service, not served here): a plain platform
// VideoView.
package com.unity3d.services.ads.video

import android.content.Context
import android.widget.VideoView

class VideoPlayerView(context: Context) : VideoView(context)
