package com.zenvovan.fm.host

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val SUPER_BRAND_DEFAULT = "Example Station"

const val HOST_VERSION = "1.0.0-rc31"

const val CANDIDATE_ID = "1.0.0-rc31"

/** Firestore doc id for a passcode: SHA-256 of the trimmed, upper-cased code. */
fun passcodeDocId(passcode: String): String = sha256(passcode.trim().uppercase(Locale.ROOT))

/**
 * The brand to show: the reseller's (only when both company and reseller are white-label), else the
 * company's (when white-label), else [superBrand], else [SUPER_BRAND_DEFAULT].
 */
fun effectiveBrandName(company: JsonObject?, reseller: JsonObject?, superBrand: String?): String {
  // Only a booleanValue of true counts. A missing field or false is not white-label, and a field
  // that is not an object throws.
  fun wl(o: JsonObject?): Boolean =
    o?.get("whiteLabel")?.jsonObject?.get("booleanValue")?.jsonPrimitive?.booleanOrNull == true

  val companyWl = wl(company)
  // A reseller brand is reachable only through a white-label company, so a white-label reseller
  // under a plain company is ignored.
  val resellerWl = companyWl && wl(reseller)
  // Each tier falls through when its name is missing or blank. For example, a white-label company
  // with no brand name still yields superBrand.
  return (if (resellerWl) firestoreBrandName(reseller) else null)
    ?: (if (companyWl) firestoreBrandName(company) else null)
    ?: superBrand?.trim()?.takeIf { it.isNotEmpty() }
    ?: SUPER_BRAND_DEFAULT
}

/** `brand.mapValue.fields.name.stringValue` of a Firestore fields object, trimmed; null when missing or empty. */
fun firestoreBrandName(fields: JsonObject?): String? {
  // Any missing step in the brand, mapValue, fields chain yields null.
  val brand = fields?.get("brand")?.jsonObject?.get("mapValue")?.jsonObject?.get("fields")?.jsonObject
    ?: return null
  // Trimming comes before the empty check, so a name of only spaces counts as missing.
  return brand["name"]?.jsonObject?.get("stringValue")?.jsonPrimitive?.contentOrNull?.trim()
    ?.takeIf { it.isNotEmpty() }
}

/** The public URL first, then the LAN URLs, without trailing slashes or duplicates; at most 8. */
fun liveAddresses(publicUrl: String?, lanUrls: List<String>): List<String> =
  (listOfNotNull(publicUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }) + lanUrls.map { it.trimEnd('/') })
    .distinct()
    .take(8)

/**
 * Applies the portal's link info. A white-label reseller's own non-empty ads stay local, and editable
 * terms keep the station's own non-blank text.
 */
fun StationConfig.withPortal(info: FirestoreControlPlane.LinkInfo): StationConfig =
  copy(
    companyName = info.companyName,
    resellerName = info.resellerName,
    languages = info.languages,
    brandName = info.brandName,
    resellerWhiteLabel = info.resellerWhiteLabel,
    companyWhiteLabel = info.companyWhiteLabel,
    adSpots = if (info.resellerWhiteLabel && adSpots.isNotEmpty()) adSpots else info.ads,
    adsSource = if (info.resellerWhiteLabel && adSpots.isNotEmpty()) "local" else info.adsSource,
    termsText = if (info.termsEditable && termsText.isNotBlank()) termsText else info.termsText,
    termsEditable = info.termsEditable,
  )
