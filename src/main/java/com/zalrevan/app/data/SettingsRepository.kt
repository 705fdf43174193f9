/*
 * The app settings a ContentRepository is built with. ContentRepository takes it as a constructor
 * argument and reads none of its members, so it holds nothing yet.
 */
package com.zalrevan.app.data

class SettingsRepository
