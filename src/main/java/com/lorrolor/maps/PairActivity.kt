package com.lorrolor.maps

import androidx.appcompat.app.AppCompatActivity

/** L'abbinamento del telefono con un codice. */
class PairActivity : AppCompatActivity()
