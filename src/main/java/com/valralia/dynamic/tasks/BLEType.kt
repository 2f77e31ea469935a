/*
 * The two roles a device can take on the sync link.
 */
package com.valralia.dynamic.tasks

enum class BLEType { SERVER, CLIENT }
