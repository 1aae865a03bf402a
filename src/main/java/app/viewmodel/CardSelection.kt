package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

/** What an initializer receives when it creates a ViewModel: androidx's [CreationExtras]. */
typealias CardSelection = CreationExtras
