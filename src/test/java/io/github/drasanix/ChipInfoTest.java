/*
 * Checks how ChipInfo.soc() builds a chip label from the build's system-on-chip maker, model and
 * hardware fields, which ShadowBuild sets between asserts, and that gpu() returns the renderer
 * name the test environment reports, unchanged.
 */
package io.github.drasanix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ChipInfoTest {
  @Test
  public void socNamesKnownSnapdragonsThenTheMakerAndModelThenTheHardware() {
    // A Qualcomm maker with a listed model gives a marketing name with the model in brackets;
    // QCS8550 is expected to map to the same name as SM8550 would.
    ShadowBuild.setSystemOnChipManufacturer("QTI");
    ShadowBuild.setSystemOnChipModel("SM8650");
    assertEquals("Snapdragon 8 Gen 3 (SM8650)", ChipInfo.soc());
    ShadowBuild.setSystemOnChipModel("QCS8550");
    assertEquals("Snapdragon 8 Gen 2 (QCS8550)", ChipInfo.soc());
    ShadowBuild.setSystemOnChipManufacturer("Mediatek");
    ShadowBuild.setSystemOnChipModel("MT6989");
    assertEquals("Mediatek MT6989", ChipInfo.soc());
    // Once the maker reads unknown the model stands alone, and once the model is unknown too the
    // hardware string is used as it is.
    ShadowBuild.setSystemOnChipManufacturer("unknown");
    assertEquals("MT6989", ChipInfo.soc());
    ShadowBuild.setSystemOnChipModel("unknown");
    ShadowBuild.setHardware("mt6989");
    assertEquals("mt6989", ChipInfo.soc());
  }

  @Test
  public void gpuIsTheRendererWithoutTrademarks() {
    assertEquals("Stand-in GPU", ChipInfo.gpu());
  }
}
