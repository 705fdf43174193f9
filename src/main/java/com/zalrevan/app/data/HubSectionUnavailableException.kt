/*
 * Signals a hub section that cannot be loaded or continued.
 */
package com.zalrevan.app.data

class HubSectionUnavailableException(
    message: String = "Esta seção está indisponível no momento. Tente novamente em instantes."
) : IllegalStateException(message)
