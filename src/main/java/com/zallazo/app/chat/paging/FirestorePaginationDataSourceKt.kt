package com.zallazo.app.chat.paging
