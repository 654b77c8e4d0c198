/*
 * Carries the error message from a failed API request.
 */
package dk.galbeno.app

class GalbeNoApiException(message: String) : Exception(message)
