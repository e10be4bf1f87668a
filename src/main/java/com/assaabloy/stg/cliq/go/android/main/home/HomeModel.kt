/*
 * Creates one key-statistics and one cylinder-statistics object through their factories at
 * construction and exposes them for the home screen to read.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderStatistics
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderStatisticsFactory
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyStatistics
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyStatisticsFactory

class HomeModel {

    val keyStatistics: KeyStatistics = KeyStatisticsFactory.create()
    val cylinderStatistics: CylinderStatistics = CylinderStatisticsFactory.create()
}
