package com.lorrolor.maps

import androidx.appcompat.app.AppCompatActivity

/** Le impostazioni. */
class MainActivity : AppCompatActivity()
