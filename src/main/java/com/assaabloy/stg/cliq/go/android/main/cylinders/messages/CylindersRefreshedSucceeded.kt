package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

class CylindersRefreshedSucceeded
