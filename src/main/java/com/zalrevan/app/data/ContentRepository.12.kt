package com.zalrevan.app.data

// getHomeLive's default arguments (limit = 80, categoryId = null) are declared on the function itself.
