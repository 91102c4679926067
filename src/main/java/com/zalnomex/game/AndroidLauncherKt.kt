package com.zalnomex.game
