/*
 * Converts between WGS84 latitude and longitude in degrees and SVY21 northing and easting in
 * metres, using Transverse Mercator series. The ellipsoid and grid constants feed derived terms
 * that both directions share through calcM, calcRho and calcV. The forward convert sums series in
 * powers of the longitude offset from the origin meridian. The inverse first finds the footpoint
 * latitude of the northing, then corrects it and the longitude by series in the easting offset.
 */
package ambience.etl.geo

import ambience.etl.geo.GeoCategory.{LatLong, SVY21}

/**
 * Singapore's SVY21 grid: a Transverse Mercator projection of the WGS84 ellipsoid, origin
 * 1°22'N 103°50'E, scale 1.0, false northing 38744.572 m and false easting 28001.642 m.
 */
object SVY21Converter {
  /**
   * These are the semi-major axis in metres and the flattening of the WGS84 ellipsoid; oLat and
   * oLon are the grid origin in decimal degrees.
   */
  private val a  = 6378137.0
  private val f  = 1 / 298.257223563
  private val oLat = 1.366666
  private val oLon = 103.833333
  private val oN = 38744.572
  private val oE = 28001.642
  private val k  = 1.0

  /**
   * b is the semi-minor axis and e2 the first eccentricity squared; A0 to A6 are the meridian-arc
   * series coefficients in e2, e4 and e6.
   */
  private val b  = a * (1 - f)
  private val e2 = 2 * f - f * f
  private val e4 = e2 * e2
  private val e6 = e4 * e2
  private val A0 = 1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256
  private val A2 = 3.0 / 8 * (e2 + e4 / 4 + 15 * e6 / 128)
  private val A4 = 15.0 / 256 * (e4 + 3 * e6 / 4)
  private val A6 = 35 * e6 / 3072

  // meridian distance from the equator to the latitude (degrees)
  private def calcM(lat: Double): Double = {
    val r = lat.toRadians
    a * (A0 * r - A2 * math.sin(2 * r) + A4 * math.sin(4 * r) - A6 * math.sin(6 * r))
  }

  /**
   * Meridian radius of curvature for a latitude, given by its squared sine.
   */
  private def calcRho(sin2Lat: Double): Double = a * (1 - e2) / math.pow(1 - e2 * sin2Lat, 1.5)

  /**
   * Prime-vertical radius of curvature; in both conversions psi is this radius divided by the
   * meridian radius.
   */
  private def calcV(sin2Lat: Double): Double = a / math.sqrt(1 - e2 * sin2Lat)

  /**
   * At the origin itself w is 0 and m equals mo, so every term vanishes and the result is exactly
   * northing 38744.572 and easting 28001.642.
   */
  def convert(ll: LatLong): SVY21 = {
    val latR = ll.latitude.toRadians
    val sinLat = math.sin(latR)
    val sin2Lat = sinLat * sinLat
    val cosLat = math.cos(latR)
    val cos2 = cosLat * cosLat
    val cos3 = cos2 * cosLat
    val cos4 = cos3 * cosLat
    val cos5 = cos4 * cosLat
    val cos6 = cos5 * cosLat
    val cos7 = cos6 * cosLat

    val rho = calcRho(sin2Lat)
    val v = calcV(sin2Lat)
    val psi = v / rho
    val t = math.tan(latR)
    // Longitude offset from the origin meridian, in radians; the northing terms carry even powers
    // of it and the easting terms odd powers.
    val w = (ll.longitude - oLon).toRadians

    val m = calcM(ll.latitude)
    val mo = calcM(oLat)

    val w2 = w * w; val w4 = w2 * w2; val w6 = w4 * w2; val w8 = w6 * w2
    val psi2 = psi * psi; val psi3 = psi2 * psi; val psi4 = psi3 * psi
    val t2 = t * t; val t4 = t2 * t2; val t6 = t4 * t2

    val nTerm1 = w2 / 2 * v * sinLat * cosLat
    val nTerm2 = w4 / 24 * v * sinLat * cos3 * (4 * psi2 + psi - t2)
    val nTerm3 = w6 / 720 * v * sinLat * cos5 *
      (8 * psi4 * (11 - 24 * t2) - 28 * psi3 * (1 - 6 * t2) + psi2 * (1 - 32 * t2) - psi * 2 * t2 + t4)
    val nTerm4 = w8 / 40320 * v * sinLat * cos7 * (1385 - 3111 * t2 + 543 * t4 - t6)
    val northing = oN + k * (m - mo + nTerm1 + nTerm2 + nTerm3 + nTerm4)

    val eTerm1 = w2 / 6 * cos2 * (psi - t2)
    val eTerm2 = w4 / 120 * cos4 * (4 * psi3 * (1 - 6 * t2) + psi2 * (1 + 8 * t2) - psi * 2 * t2 + t4)
    val eTerm3 = w6 / 5040 * cos6 * (61 - 479 * t2 + 179 * t4 - t6)
    val easting = oE + k * v * w * cosLat * (1 + eTerm1 + eTerm2 + eTerm3)

    SVY21(northing, easting)
  }

  def convert(svy: SVY21): LatLong = {
    val nPrime = svy.northing - oN
    val mo = calcM(oLat)
    val mPrime = mo + nPrime / k
    // n is the third flattening, and g is the mean length of one degree of meridian arc, so sigma
    // is the arc mPrime turned into a latitude in radians.
    val n = (a - b) / (a + b)
    val n2 = n * n; val n3 = n2 * n; val n4 = n2 * n2
    val g = a * (1 - n) * (1 - n2) * (1 + 9 * n2 / 4 + 225 * n4 / 64) * (math.Pi / 180)
    val sigma = mPrime * math.Pi / (180 * g)

    // the footpoint latitude
    val latPrime = sigma + (3 * n / 2 - 27 * n3 / 32) * math.sin(2 * sigma) +
      (21 * n2 / 16 - 55 * n4 / 32) * math.sin(4 * sigma) +
      (151 * n3 / 96) * math.sin(6 * sigma) +
      (1097 * n4 / 512) * math.sin(8 * sigma)

    val sinLatPrime = math.sin(latPrime)
    val sin2LatPrime = sinLatPrime * sinLatPrime
    val rhoPrime = calcRho(sin2LatPrime)
    val vPrime = calcV(sin2LatPrime)
    val psi = vPrime / rhoPrime
    val psi2 = psi * psi; val psi3 = psi2 * psi; val psi4 = psi3 * psi
    val t = math.tan(latPrime)
    val t2 = t * t; val t4 = t2 * t2; val t6 = t4 * t2

    val ePrime = svy.easting - oE
    // x is the easting offset divided by the prime-vertical radius at the footpoint; the latitude
    // and longitude corrections are series in its odd powers.
    val x = ePrime / (k * vPrime)
    val x3 = x * x * x; val x5 = x3 * x * x; val x7 = x5 * x * x

    val latFactor = t / (k * rhoPrime)
    val latTerm1 = latFactor * (ePrime * x / 2)
    val latTerm2 = latFactor * (ePrime * x3 / 24) * (-4 * psi2 + 9 * psi * (1 - t2) + 12 * t2)
    val latTerm3 = latFactor * (ePrime * x5 / 720) *
      (8 * psi4 * (11 - 24 * t2) - 12 * psi3 * (21 - 71 * t2) + 15 * psi2 * (15 - 98 * t2 + 15 * t4) +
        180 * psi * (5 * t2 - 3 * t4) + 360 * t4)
    val latTerm4 = latFactor * (ePrime * x7 / 40320) * (1385 - 3633 * t2 + 4095 * t4 + 1575 * t6)
    val lat = latPrime - latTerm1 + latTerm2 - latTerm3 + latTerm4

    val secLatPrime = 1 / math.cos(latPrime)
    val lonTerm1 = x * secLatPrime
    val lonTerm2 = x3 * secLatPrime / 6 * (psi + 2 * t2)
    val lonTerm3 = x5 * secLatPrime / 120 * (-4 * psi3 * (1 - 6 * t2) + psi2 * (9 - 68 * t2) + 72 * psi * t2 + 24 * t4)
    val lonTerm4 = x7 * secLatPrime / 5040 * (61 + 662 * t2 + 1320 * t4 + 720 * t6)
    // Everything stays in radians until the final conversion to degrees; with easting 28001.642, x
    // is 0 and the longitude is exactly the origin's.
    val lon = oLon.toRadians + lonTerm1 - lonTerm2 + lonTerm3 - lonTerm4

    LatLong(lat.toDegrees, lon.toDegrees)
  }
}
