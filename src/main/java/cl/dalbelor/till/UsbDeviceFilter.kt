/*
 * Reads the device_filter XML resource and collects each usb-device tag's attributes as a
 * name-to-value map. It then hands the whole list to UsbPrinterRules.
 */
package cl.dalbelor.till

import android.content.res.Resources
import org.xmlpull.v1.XmlPullParser

object UsbDeviceFilter {
  fun load(resources: Resources): UsbPrinterRules {
    val entries = buildList {
      resources.getXml(R.xml.device_filter).use { parser ->
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
          if (parser.eventType == XmlPullParser.START_TAG && parser.name == "usb-device") {
            add((0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) })
          }
          // Advances on every event, not only on matches; otherwise the loop would never reach
          // END_DOCUMENT.
          parser.next()
        }
      }
    }
    return UsbPrinterRules.fromFilterEntries(entries)
  }
}
