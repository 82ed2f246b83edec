/*
 * A predicate that is true only for material-use rows whose id equals the given mId.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.entities.ProductionMaterialUseEntity

class MaterialIdMatches(
    private val mId: String
) : (ProductionMaterialUseEntity) -> Boolean {
    override fun invoke(x: ProductionMaterialUseEntity): Boolean {
        return x.id == mId
    }

}
