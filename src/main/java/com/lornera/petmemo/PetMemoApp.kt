package com.lornera.petmemo

import android.app.Application
import com.lornera.petmemo.util.MMKVStore

class PetMemoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
    }
}
