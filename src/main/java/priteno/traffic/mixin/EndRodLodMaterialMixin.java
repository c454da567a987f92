/*
 * Changes how setRenderColumnView in the Distant Horizons full-data-to-render-data transformer
 * treats end rods. Its solidity test and its material lookup are both redirected, so end rod
 * states count as solid and get the illuminated material, while all other blocks keep their own
 * answers.
 */
package priteno.traffic.mixin;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import priteno.traffic.EndRodLodDiagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer", remap = false)
abstract class EndRodLodMaterialMixin {

    @Redirect(
            method = "setRenderColumnView",
            at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/block/IBlockStateWrapper;isSolid()Z")
    )
    private static boolean priteno$retainEndRod(IBlockStateWrapper block) {
        return block.isSolid() || priteno$isEndRod(block);
    }

    @Redirect(
            method = "setRenderColumnView",
            at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/block/IBlockStateWrapper;getMaterialId()B")
    )
    private static byte priteno$emissiveEndRod(IBlockStateWrapper block) {
        if (!priteno$isEndRod(block)) {
            return block.getMaterialId();
        }
        // Each end rod that reaches the material lookup is reported to EndRodLodDiagnostics before
        // the ILLUMINATED index is returned.
        EndRodLodDiagnostics.seen();
        return EDhApiBlockMaterial.ILLUMINATED.index;
    }

    private static boolean priteno$isEndRod(IBlockStateWrapper block) {
        String state = block.getSerialString();
        // Matches the bare block id and any serialized state variant that begins with the end_rod
        // state prefix.
        return state.equals("minecraft:end_rod") || state.startsWith("minecraft:end_rod_STATE_");
    }
}
