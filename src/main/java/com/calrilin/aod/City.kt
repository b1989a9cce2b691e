package com.calrilin.aod

// A city with its coordinates and the province it belongs to.
data class City(
    val name: String,
    val lat: Double,
    val lon: Double,
    val province: String = "",
)
