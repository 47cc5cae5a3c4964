/*
 * Declares FragmentConfig, an empty interface that types can implement as a marker.
 */
package config

interface FragmentConfig
