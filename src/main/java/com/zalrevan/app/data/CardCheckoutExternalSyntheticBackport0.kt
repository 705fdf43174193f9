package com.zalrevan.app.data
