/*
 * Catalog loading state: Loading, Ok with the catalog, NeedPremium or Error; sealed, so when can
 * cover every case.
 */
package app.obmetro.ui

import app.obmetro.data.DlCatalog

/** Katalog yükleme durumu. */
sealed interface Load {
    data object Loading : Load
    data class Ok(val catalog: DlCatalog) : Load
    data object NeedPremium : Load
    data object Error : Load
}
