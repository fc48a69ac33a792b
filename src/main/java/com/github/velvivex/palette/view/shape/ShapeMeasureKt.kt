package com.github.velvivex.palette.view.shape
