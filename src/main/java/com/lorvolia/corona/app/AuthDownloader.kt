package com.lorvolia.corona.app

import android.content.Context
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.net.HttpURLConnection

/**
 * Image downloader that sends the display options' extraForDownloader map (the Authorization
 * header) as request headers, so protected asset URLs load.
 */
class AuthDownloader(context: Context) : BaseImageDownloader(context) {

    /**
     * Headers must be set before the connection is used. Anything other than a Map, and any null
     * key or value, adds no header.
     */
    override fun createConnection(url: String?, extra: Any?): HttpURLConnection {
        val connection = super.createConnection(url, extra)
        (extra as? Map<*, *>)?.forEach { (key, value) ->
            if (key != null && value != null) connection.setRequestProperty(key.toString(), value.toString())
        }
        return connection
    }
}
