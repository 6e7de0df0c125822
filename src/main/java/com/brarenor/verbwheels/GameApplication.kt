/*
 * Builds the billing repository once per process start, giving it a billing data source and a game
 * state that share one background coroutine scope.
 */
package com.brarenor.verbwheels

import android.app.Application
import com.brarenor.verbwheels.billing.BillingDataSource
import com.brarenor.verbwheels.db.GameStateModel
import kotlinx.coroutines.*

class GameApplication : Application() {
    // The repository that the game calls
    lateinit var billingRepository: BillingRepository

    override fun onCreate() {
        super.onCreate()
        // SupervisorJob keeps one failing child coroutine from cancelling the scope's other work.
        val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        billingRepository = BillingRepository(BillingDataSource(this, defaultScope), GameStateModel(), defaultScope)
    }
}
