/*
 * Shared base URLs; API_BASE prefixes the consent screen's terms and privacy links.
 */
package com.meltano.link

object Constants {
    const val API_BASE    = "https://www.app.example"
    const val SITE_ORIGIN = "https://app.example"
}
