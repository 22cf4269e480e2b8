package com.meldelix.sdk.economy.stores.cn360;
