/*
 * Describes each supported camera model as an enum entry that carries a QR code value and a
 * one-byte search code, and derives from that entry every per-model flag, exposure-time table,
 * brightness mapping and stream setting the app asks for. The companion's valueOfSearchCode and
 * valueOfQrCode turn received codes back into entries, and fall back to a default model when
 * nothing matches. Each entry also holds mutable state (fps, mustUseMain). Enum constants are
 * singletons, so this state is shared by the whole process. Exposure and brightness are handled as
 * slider indexes: exposureTimeList and brightnessFor412And147 turn an index into a value,
 * maxExposure and maxSubjectBrightness bound the index, and indexBrightness maps a value back to
 * an index.
 */
package com.talranex.common.camera

import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.common.tools.ETVersion
import com.talranex.common.tools.Tools
import com.talranex.model.HttpProtocol
import kotlin.math.min

/**
 * Both codes are var, so a reassignment changes lookups for the whole process. Several entries
 * share a qrCode (both Android UVC entries use CAMERA_TYPE_USB), and EBD_Android_ipc_12mp_std and
 * IPC_IMX412_12mp_std share search code 0x52. The companion lookups therefore resolve a shared
 * code to whichever entry they test first.
 */
enum class CameraType(var qrCode: Int, var searchCode: Byte) {
    HTTP_5mp_8mp_12mp_std(ETGlobal.CAMERA_TYPE_HTTP, 0.toByte()),
    EBD_Android_uvc_5mp_8mp_std(ETGlobal.CAMERA_TYPE_USB, 0x51.toByte()),
    EBD_PC_uvc_5mp_8mp_std(ETGlobal.CAMERA_TYPE_PC, 0.toByte()),
    EBD_Android_uvc_12mp_std(ETGlobal.CAMERA_TYPE_USB, 0x53.toByte()),
    EBD_Android_ipc_12mp_std(ETGlobal.CAMERA_TYPE_IPC_1200W_Android, 0x52.toByte()),
    IPC_JULONG_ipc_std(ETGlobal.CAMERA_TYPE_IPC, 0x50.toByte()),
    /**
     * The plain literal 0x52 is a constant that fits in a Byte, so Kotlin accepts it without
     * toByte(); the same holds for the 0 on UNKNOWN.
     */
    IPC_IMX412_12mp_std(ETGlobal.CAMERA_TYPE_IPC_1200W, 0x52),
    IPC_IMX412_12mp_long(0x56, 0x56.toByte()),
    IPC_IMX147_20mp_std(0x54, 0x54.toByte()),
    IPC_IMX147_20mp_long(0x57, 0x57.toByte()),
    IPC_IMX482_2mp_color_std(0x55, 0x55.toByte()),
    IPC_IMX174_2mp_std(0x58, 0x58.toByte()),
    IPC_IMX678_8mp_std(0x59, 0x59.toByte()),
    UNKNOWN(ETGlobal.CAMERA_TYPE_UNDEFINED, 0);

    /**
     * Setting this on any entry makes preferMain true for that entry, alongside the two models
     * that always prefer main.
     */
    var mustUseMain = false

    /**
     * Only IPC_IMX174_2mp_std reads this, in exposureTimeList. At 30 it gets its own table, and at
     * any other value it gets the default table. Change it through updateFPS so the published list
     * follows.
     */
    private var fps = 30

    /**
     * Values are written as hundredths in ascending order and divided by 100 once, at enum
     * initialisation: 125 becomes 1.25, and the last entry 33300 becomes 333.0. Both IMX147 and
     * IMX412 models, both 12mp EBD Android models, and IMX174 at fps other than 30 use this table.
     */
    private val defaultExposureTimeList: Array<Float> = arrayOf(
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
        30, 32, 34, 36, 38,
        40, 42, 44, 47, 50,
        53, 57, 61, 65, 69,
        74, 79, 84, 89, 94,
        99, 104, 109, 114, 119,
        125, 131, 137, 143, 149,
        155, 162, 169, 176, 183,
        190, 197, 204, 211, 219,
        227, 235, 243, 251, 259,
        267, 276, 285, 294, 303,
        312, 321, 330, 339, 348,
        358, 368, 378, 388, 398,
        408, 418, 428, 438, 449,
        460, 471, 482, 493, 504,
        516, 528, 540, 552, 564,
        576, 588, 600, 612, 624,
        637, 650, 663, 677, 691,
        706, 721, 737, 753, 770,
        788,
        807, 826, 846, 866, 886,
        906, 926, 946, 966, 986,
        1010, 1030, 1050, 1070, 1090,
        1110, 1130, 1150, 1170, 1190,
        1210, 1230, 1260, 1280, 1300,
        1320, 1340, 1370, 1390, 1410, 1430,
        1450, 1480, 1500, 1520,
        1540, 1570,
        1590, 1600,
        1640, 1660,
        1680, 1700,
        1730, 1750,
        1780, 1800,
        1830, 1860,
        1890, 1920,
        1960,
        2000, 2030,
        2070, 2110,
        2130, 2190,
        2230, 2270,
        2310, 2350,
        2390, 2440,
        2480, 2520,
        2560, 2610,
        2630, 2690,
        2730, 2780,
        2820, 2860,
        2910, 2950,
        2990, 3040,
        3080, 3130,
        3180, 3230,
        3290, 3370,
        3450, 3550,
        3660, 3790,
        3920, 4080,
        4250, 4440,
        4640, 4870,
        5120, 5390,
        5680, 5980,
        6312, 6660,
        7030, 7420,
        7820, 8250,
        8700, 9170,
        9660, 10200,
        10700, 11200,
        11800, 12400,
        13000, 13600,
        14300, 15000,
        15600, 16000,
        17100, 17800,
        18600, 19400,
        20200, 21100,
        22000, 22900,
        23800, 24800, 25800, 26900, 28000, 29200, 30500, 31800, 33300
    ).map {
        it / 100.0f
    }.toTypedArray()

    /**
     * Holds 64 ascending brightness values from 0 to 255, indexed by a slider position 0..63.
     * realBrightness and indexBrightness use it for CH IPC models other than IMX174 and IMX482,
     * which includes IMX678 and EBD_Android_ipc_12mp_std.
     */
    val brightnessFor412And147: Array<Int> = arrayOf(
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, 11, 12, 13, 14, 15, 16, 17, 19, 21,
        23, 25, 27, 29, 32, 34, 37, 41, 44, 47,
        51, 55, 58, 62, 67, 71, 75, 80, 85, 90,
        95, 100, 105, 110, 117, 123, 130, 135, 141, 148,
        154, 161, 168, 175, 183, 190, 198, 206, 214, 222,
        230, 239, 247, 255
    )

    val gainList: Array<Int> = arrayOf(100, 200, 300, 400, 600, 800, 1200, 1600, 2000, 2400, 3200, 4800, 6400, 9800, 12800)

    /**
     * Rebuilds and copies a list on every read, so callers that read it repeatedly (maxExposure,
     * gop) pay for a fresh list each time. Indexes into it are the exposure slider positions.
     */
    val exposureTimeList: List<Float>
        get() = when (this) {
            IPC_IMX147_20mp_std, IPC_IMX147_20mp_long -> {
                defaultExposureTimeList.toList()
            }
            IPC_IMX482_2mp_color_std -> {
                // Hundredths again, so 1 becomes 0.01 and the last value 950000 becomes 9500.0.
                arrayOf(
                    1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 125, 145, 160, 180,
                    260,
                    340,
                    420,
                    500, 580,
                    660, 740,
                    830, 900,
                    1000, 1100, 1200, 1300, 1400,
                    1500, 1600, 1700, 1800,
                    1900, 2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900,
                    3000, 3100, 3200, 3300,
                    3500, 3700, 3900, 4100, 4300, 4500,
                    4700, 4900, 5100, 5300, 5500, 5700, 5900, 6100, 6300,
                    6600, 6800, 7000, 7200, 7400, 7600,
                    7800, 8000, 8200, 8400, 8600, 8800, 9000, 9200, 9400,
                    9600, 9800, 10000, 10400, 10800,
                    11200, 11600, 12000, 12400, 12800,
                    13200, 13600, 14000, 14400, 14800, 15200, 15600, 16000,
                    16400, 16800, 17200, 17600, 18000, 18400, 18800, 19200, 19600,
                    20000, 20400, 20800, 21200,
                    21600, 22000, 22400, 22800,
                    23300,
                    24800, 25400, 26000, 26600, 27200, 27800, 28600, 29400, 30200, 31000,
                    31700, 32600, 33300, 34500, 35700, 36900, 38100, 39300, 40500, 41700,
                    42900, 44100, 45300, 46500, 47700, 48900, 50100, 51300, 52500, 53700,
                    54900, 56100, 57300, 58500, 59700, 60900, 62100, 63300, 64500, 65700,
                    66900, 68100, 69300, 70500, 71700, 72900, 74100, 75300, 76500, 77700,
                    78900,
                    80000,
                    85000,
                    90000,
                    95000,
                    100000,
                    110000,
                    120000,
                    130000,
                    140000,
                    150000,
                    160000,
                    170000,
                    180000,
                    190000,
                    200000,
                    210000,
                    220000,
                    230000,
                    240000, 250000, 260000, 270000, 280000, 290000, 300000, 310000, 320000, 330000, 340000, 350000, 360000, 370000, 380000, 390000,
                    400000, 410000, 420000, 430000, 440000, 450000, 460000, 470000, 480000, 490000,
                    500000, 510000, 520000, 530000, 540000, 550000, 560000, 570000, 580000, 590000,
                    600000, 610000, 620000, 630000, 640000, 650000, 660000, 670000, 680000, 690000,
                    700000, 710000, 720000, 730000, 740000, 750000, 760000, 770000, 780000, 790000,
                    800000, 810000, 820000, 830000, 840000, 850000, 860000, 870000, 880000, 890000, 900000, 910000, 920000, 930000, 940000, 950000
                ).map {
                    it / 100.0f
                }.toTypedArray().toList()
            }
            // This is the only branch that depends on fps, which is why updateFPS re-reads the
            // list after it stores a new rate.
            IPC_IMX174_2mp_std -> {
                if (fps == 30) {
                    arrayOf(
                        1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 125, 145, 160, 180, 260, 340, 420, 500, 580,
                        660, 740, 830, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900,
                        2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000, 3100, 3200,
                        3300, 3500, 3700, 3900, 4100, 4300, 4500, 4700, 4900, 5100, 5300, 5500, 5700,
                        5900, 6100, 6300, 6600, 6800, 7000, 7200, 7400, 7600, 7800, 8000, 8200, 8400,
                        8600, 8800, 9000, 9200, 9400, 9600, 9800, 10000, 10400, 10800, 11200, 11600,
                        12000, 12400, 12800, 13200, 13600, 14000, 14400, 14800, 15200, 15600, 16000,
                        16400, 16800, 17200, 17600, 18000, 18400, 18800, 19200, 19600, 20000, 20400,
                        20800, 21200, 21600, 22000, 22400, 22800, 23300, 24800, 25400, 26000, 26600,
                        27200, 27800, 28600, 29400, 30200, 31000, 31700, 32600, 33300, 34100, 34900,
                        35700, 36500, 37300, 38100, 38900, 39700, 40500, 41300, 42100, 42900, 43700,
                        44500, 45300, 46100, 46900, 47700, 48500, 49300, 50100, 50900, 51700, 52500,
                        53300, 54100, 54900, 55700, 56500, 57300, 58100, 58900, 59700, 60500, 61300,
                        62100, 62900, 63700, 64500, 65300, 66100, 66900, 67700, 68500, 69300, 70100,
                        70900, 71700, 72500, 73300, 74100, 74900, 75700, 76500, 77300, 79100, 80900,
                        82700, 84500, 86300, 88100, 89900, 91700, 93500, 95300, 97100, 98900, 100000,
                        110000, 120000, 130000, 140000, 150000, 160000, 170000, 180000, 190000, 200000,
                        210000, 220000, 230000, 240000, 250000, 260000, 270000, 280000, 290000, 300000,
                        310000, 320000, 330000, 340000, 350000, 360000, 370000, 380000, 390000,
                        400000, 410000, 420000, 430000, 440000, 450000, 460000, 470000, 480000, 490000,
                        500000, 510000, 520000, 530000, 540000, 550000, 560000, 570000, 580000, 590000,
                        600000, 610000, 620000, 630000, 640000, 650000, 660000, 670000, 680000, 690000,
                        700000
                    ).map {
                        it / 100.0f
                    }.toTypedArray().toList()
                } else {
                    defaultExposureTimeList.toList()
                }
            }
            IPC_IMX678_8mp_std -> {
                // Written directly as floats, so unlike the other tables it is not divided by 100.
                arrayOf<Float>(
                    0.01f, 0.015f, 0.02f, 0.025f, 0.03f, 0.035f, 0.04f, 0.045f, 0.05f, 0.055f, 0.06f, 0.065f, 0.07f, 0.075f, 0.08f, 0.085f, 0.09f, 0.095f,
                    0.1f, 0.11f, 0.12f, 0.13f, 0.14f, 0.15f, 0.16f, 0.17f, 0.18f, 0.19f, 0.2f, 0.21f, 0.22f, 0.23f, 0.24f, 0.25f, 0.26f, 0.27f, 0.28f,
                    0.29f, 0.3f, 0.31f, 0.32f, 0.33f, 0.34f, 0.35f, 0.36f, 0.37f, 0.38f, 0.39f,
                    0.4f, 0.41f, 0.42f, 0.43f, 0.44f, 0.445f, 0.45f, 0.46f, 0.47f, 0.48f, 0.49f,
                    0.5f, 0.51f, 0.52f, 0.53f, 0.54f, 0.55f, 0.56f, 0.57f, 0.58f, 0.59f,
                    0.6f, 0.62f, 0.64f, 0.66f, 0.68f, 0.7f, 0.72f, 0.74f, 0.76f, 0.78f,
                    0.8f, 0.82f, 0.84f, 0.86f, 0.88f, 0.9f, 0.93f, 0.96f, 0.99f,
                    1.02f, 1.08f, 1.14f,
                    1.2f, 1.26f, 1.32f, 1.38f, 1.44f, 1.5f, 1.56f, 1.62f, 1.68f,
                    1.76f, 1.84f, 1.92f,
                    2.1f, 2.28f, 2.46f, 2.64f, 2.82f,
                    3.0f, 3.18f, 3.36f, 3.54f, 3.72f, 3.9f,
                    4.18f, 4.46f, 4.7f, 4.94f, 5.18f, 5.42f, 5.69f, 5.96f, 6.23f, 6.5f,
                    6.8f, 7.2f, 7.6f, 8.0f, 8.4f, 8.8f, 9.2f, 9.6f,
                    10.0f, 10.5f, 11.0f, 11.5f, 12.0f, 12.5f, 13.0f, 13.8f, 14.6f, 15.4f, 16.2f, 17.5f, 18.8f, 20.1f, 21.4f, 22.7f,
                    24.0f, 25.3f, 26.6f, 27.9f,
                    29.2f, 30.5f, 31.8f, 33.1f, 34.4f, 35.7f,
                    38.0f, 40.0f, 42.0f, 44.0f, 46.0f, 48.0f, 50.0f, 52.5f, 55.0f, 57.5f, 60.0f, 63.0f, 66.0f, 69.0f, 72.0f, 75.0f, 78.0f, 82.0f, 86.0f,
                    90f, 94f, 99f, 104f, 109f, 114f, 119f, 124f, 129f,
                    134f, 139f, 144f, 149f, 154f, 159f, 164f, 169f, 174f,
                    180f, 186f, 192f, 198f, 204f, 210f, 218f, 226f, 234f, 242f, 250f, 258f, 266f, 274f, 282f,
                    298f, 315f, 333f, 351f, 369f, 387f, 405f, 423f, 442f, 462f, 482f, 502f, 528f, 554f, 580f, 606f, 632f,
                    680f, 728f, 776f, 824f, 872f, 920f,
                    980f, 1000f, 1100f, 1200f, 1300f, 1400f, 1500f, 1600f, 1700f, 1800f, 1900f,
                    2000f, 2100f, 2200f, 2300f,
                    2450f, 2600f, 2750f, 2900f, 3050f, 3200f, 3450f, 3700f, 3950f,
                    4200f, 4250f, 4300f, 4350f, 4400f, 4450f, 4500f,
                    4520f, 4550f, 4580f, 4610f, 4640f, 4000f,
                    4670f, 4730f, 4760f, 4790f, 4820f, 4850f, 4880f, 4910f, 4940f, 4970f,
                    5000f, 5030f, 5060f, 5090f, 5120f, 5150f, 5180f, 5210f, 5240f, 5270f,
                    5300f, 5330f, 5360f, 5390f, 5420f, 5450f, 5480f, 5510f, 5540f, 5570f,
                    5600f, 5630f, 5660f, 5690f, 5720f, 5750f, 5780f, 5810f, 5840f, 5870f,
                    5900f, 5930f, 5960f, 5990f, 6020f, 6050f, 6080f, 6110f, 6140f, 6170f,
                    6200f, 6230f, 6260f, 6290f, 6320f, 6350f, 6380f, 6410f, 6440f, 6470f,
                    6500f, 6530f, 6560f, 6590f, 6620f, 6650f, 6680f,
                    6710f, 6740f, 6770f, 6800f, 6830f, 6860f, 6890f, 6920f, 6950f, 6980f,
                    7010f, 7040f, 7070f, 7100f, 7130f, 7160f, 7190f, 7220f, 7250f, 7280f,
                    7310f, 7340f, 7370f, 7400f, 7430f, 7460f, 7490f, 7520f, 7550f, 7580f,
                    7610f, 7640f, 7670f, 7700f, 7730f, 7760f, 7790f, 7820f, 7850f, 7880f,
                    7910f, 7940f, 7970f, 8000f, 8030f, 8060f, 8090f, 8120f, 8150f, 8180f,
                    8210f, 8240f, 8270f, 8300f, 8330f, 8360f, 8390f, 8420f, 8450f, 8480f,
                    8510f, 8540f, 8570f, 8600f, 8630f, 8660f, 8690f, 8720f, 8750f, 8780f,
                    8810f, 8840f, 8870f, 8900f, 8930f, 8960f, 8990f, 9020f, 9050f, 9080f,
                    9110f, 9140f, 9170f, 9200f, 9230f, 9260f, 9290f, 9320f, 9350f, 9380f,
                    9410f, 9440f, 9470f, 9500f, 9530f, 9560f, 9590f, 9620f, 9650f, 9680f,
                    9710f, 9740f, 9770f, 9800f, 9830f, 9860f,
                    9890f, 9920f,
                    9950f, 9980f,
                    10000f
                ).toList()
            }
            IPC_IMX412_12mp_std -> {
                defaultExposureTimeList.toList()
            }
            IPC_IMX412_12mp_long -> {
                defaultExposureTimeList.toList()
            }
            EBD_Android_uvc_12mp_std -> {
                defaultExposureTimeList.toList()
            }
            EBD_Android_ipc_12mp_std -> {
                defaultExposureTimeList.toList()
            }
            else -> {
                // HTTP, PC UVC, Android 5mp/8mp UVC, IPC_JULONG and UNKNOWN get an empty list. For
                // them maxExposure is -1 and any call to gop throws.
                arrayListOf()
            }
        }

    /**
     * Returns 0.6 only for IPC_IMX174_2mp_std; every other entry returns 1.0.
     */
    fun exposureRatio(): Float {
        return if (this == IPC_IMX174_2mp_std) {
            0.6f
        } else 1.0f
    }

    fun updateFPS(fps: Int) {
        // The order matters: fps must be stored before exposureTimeList is read, or
        // IPC_IMX174_2mp_std would publish the table for the old rate.
        this.fps = fps
        // Publishes a fresh copy for this entry into the shared HttpProtocol.Parameter, replacing
        // whatever list an earlier call put there.
        HttpProtocol.Parameter.exposureTimeList = exposureTimeList
        Log.i("updateFPS", "exposureTimeList: $exposureTimeList")
    }

    /**
     * True for IMX174 and IMX482 whatever mustUseMain holds; for other entries it depends only on
     * mustUseMain.
     */
    val preferMain: Boolean
        get() {
            return this == IPC_IMX174_2mp_std ||
                    this == IPC_IMX482_2mp_color_std ||
                    mustUseMain
        }

    val isUSBCameraOriginal: Boolean get() = this == EBD_Android_uvc_5mp_8mp_std || this == EBD_Android_uvc_12mp_std

    /**
     * True for every individual CH IPC model plus EBD_Android_ipc_12mp_std, which is the same set
     * isCHIPCCamera covers.
     */
    val needGetCameraName: Boolean
        get() {
            return isIndividualCHIPCCamera() || this == EBD_Android_ipc_12mp_std
        }

    /**
     * Lists the seven IMX sensor entries. It excludes IPC_JULONG_ipc_std and
     * EBD_Android_ipc_12mp_std.
     */
    fun isIndividualCHIPCCamera(): Boolean {
        return this == IPC_IMX412_12mp_std || this == IPC_IMX412_12mp_long ||
                this == IPC_IMX147_20mp_std || this == IPC_IMX147_20mp_long ||
                this == IPC_IMX174_2mp_std ||
                this == IPC_IMX482_2mp_color_std ||
                this == IPC_IMX678_8mp_std
    }

    /**
     * Adds EBD_Android_ipc_12mp_std to the individual set. Many flags below (brightness range,
     * recording, resolution API) key on this wider set.
     */
    fun isCHIPCCamera(): Boolean {
        return this == EBD_Android_ipc_12mp_std || isIndividualCHIPCCamera()
    }

    fun isHttpCamera(): Boolean {
        return this == HTTP_5mp_8mp_12mp_std
    }

    /**
     * 拍照模式，是否允许用卡片的快照命令
     */
    val allowSnapshotInPhoto: Boolean
        get() {
            return this == EBD_PC_uvc_5mp_8mp_std
        }

    /**
     * 设置里是否需要隐藏 增强图像质量 选项
     */
    val shouldHideEnhanceImageQuality: Boolean
        get() {
            return isCHIPCCamera()
        }

    /**
     * True for the PC UVC model and for every individual CH IPC model except IMX482.
     */
    val shouldShowResolution: Boolean
        get() {
            return when (this) {
                EBD_PC_uvc_5mp_8mp_std,
                IPC_IMX412_12mp_std,
                IPC_IMX412_12mp_long,
                IPC_IMX147_20mp_std,
                IPC_IMX147_20mp_long,
                IPC_IMX174_2mp_std,
                IPC_IMX678_8mp_std -> {
                    true
                }
                else -> false
            }
        }

    /**
     * 是否等比显示
     */
    val shouldShowImageProportion: Boolean
        get() = shouldShowResolution && isIndividualCHIPCCamera() && this != IPC_IMX174_2mp_std

    /**
     * 是否在标题添加分辨率和帧率
     */
    val shouldAddResolutionAndFrameRate: Boolean
        get() {
            return this == IPC_IMX174_2mp_std
        }

    /**
     * 是否强制使用DaniuPlayer
     */
    val preferDaniuPlayer: Boolean
        get() {
            return this == EBD_PC_uvc_5mp_8mp_std
        }

    /**
     * 播放里，是否支持全部分辨率
     */
    val supportAllResolutionAPI: Boolean
        get() {
            // True for both Android UVC models and for all CH IPC models.
            return when (this) {
                EBD_Android_uvc_5mp_8mp_std -> true
                EBD_Android_uvc_12mp_std -> true
                else -> isCHIPCCamera()
            }
        }

    val canRecord: Boolean
        get() {
            // False only for the PC UVC model, IPC_JULONG_ipc_std and UNKNOWN.
            return isHttpCamera() || isCHIPCCamera() || isUSBCameraOriginal
        }

    /**
     * Covers the same entries as canRecord except the HTTP camera.
     */
    val noNeedFixMainRatio get() = isUSBCameraOriginal || isCHIPCCamera()

    /**
     * The set that allows switching is wider than the set that shows the option: IMX412 std may
     * switch, but only IPC_JULONG_ipc_std shows the control.
     */
    val allowSwtichImageQualityAndSpeed: Boolean get() {
        return this == IPC_JULONG_ipc_std || this == IPC_IMX412_12mp_std
    }

    val canShowSwtichImageQualityAndSpeed: Boolean get() {
        return this == IPC_JULONG_ipc_std
    }

    val showHDMISetting: Boolean get() {
        return this == IPC_IMX412_12mp_std || this == IPC_IMX412_12mp_long
    }

    val showFrameRateSetting: Boolean get() {
        return this == IPC_IMX412_12mp_std
    }

    /*********************************** 色彩设置 ****************************/
    val showColorSettings: Boolean get() {
        // Every entry except IPC_IMX174_2mp_std shows colour settings, including non-IPC models.
        return this != IPC_IMX174_2mp_std
    }

    val shouldShowSliceModel: Boolean get() {
        return this == IPC_IMX147_20mp_std || this == IPC_IMX147_20mp_long ||
            this == IPC_IMX412_12mp_std || this == IPC_IMX412_12mp_long
    }

    val shouldAutoUpdateGOP: Boolean get() {
        return this == IPC_IMX174_2mp_std || this == IPC_IMX482_2mp_color_std
    }

    /**
     * Pairs with getResolutionHeightFor43. Both pairs keep a 4:3 ratio: 4000/3000 = 2880/2160 =
     * 1.333.
     */
    fun getResolutionWidthFor43(): Int {
        return if (this == IPC_IMX678_8mp_std) 2880 else 4000
    }

    fun getResolutionHeightFor43(): Int {
        return if (this == IPC_IMX678_8mp_std) 2160 else 3000
    }

    val needToFixSPS601: Boolean get() {
        return this == IPC_JULONG_ipc_std
    }

    val needFixLevelID: Boolean get() {
        // Applies only on a Qualcomm device. Elsewhere it is false for every entry, even for a
        // type that fixedLevelID has a special value for.
        if (Tools.isQualcomm()) {
            when (this) {
                IPC_IMX174_2mp_std,
                IPC_IMX482_2mp_color_std,
                IPC_IMX147_20mp_std,
                IPC_IMX147_20mp_long -> {
                    return true
                }
                else -> {}
            }
        }
        return false
    }

    /**
     * Read together with needFixLevelID. IMX174 and IMX482 give 42, IMX147 std/long give 32, and
     * every other entry gives 41, even though needFixLevelID never selects those.
     */
    val fixedLevelID: Int get() {
        return when (this) {
            IPC_IMX174_2mp_std,
            IPC_IMX482_2mp_color_std -> { 42}
            IPC_IMX147_20mp_std,
            IPC_IMX147_20mp_long -> { 32 }
            else -> { 41 }
        }
    }

    /**
     * Returns an empty string for every model not listed, so callers can append it
     * unconditionally.
     */
    val cameraNameSuffix: String get() {
        return when (this) {
            IPC_IMX147_20mp_long,
            IPC_IMX147_20mp_std -> { "20M"}
            IPC_IMX174_2mp_std -> { "2.3M" }
            IPC_IMX482_2mp_color_std -> { "2M" }
            else -> { "" }
        }
    }

    /*
     * 是否要对drop rate进行drop
     */
    val shouldDropFrame: Boolean
        get() {
            // Same two models as shouldAutoUpdateGOP and needSetGainAndExposureForManualExp.
            return this == IPC_IMX174_2mp_std || this == IPC_IMX482_2mp_color_std
        }

    val maxSubjectBrightness: Int get() {
        // 63 equals the last index of brightnessFor412And147, which has 64 entries. So for CH IPC
        // models the brightness value passed in is a table index, while other models use raw
        // 0..255 values.
        return if (isCHIPCCamera()) {
            63
        } else {
            255
        }
    }

    val maxExposure: Int get() {
        // Returns the highest valid exposure slider index, or -1 when the list is empty.
        return exposureTimeList.size - 1
    }

    val needSetGainAndExposureForManualExp: Boolean get() {
        return this == IPC_IMX174_2mp_std || this == IPC_IMX482_2mp_color_std
    }

    /**
     * The table branch clamps only the upper end, so index must be non-negative. Example: index 70
     * on IMX412 clamps to 63 and returns 255. On IMX174 or IMX482 the same 70 returns min(70, 63)
     * = 63 directly, with no table lookup.
     */
    fun realBrightness(index: Int): Int {
        return if (isCHIPCCamera() && this != IPC_IMX174_2mp_std && this != IPC_IMX482_2mp_color_std) {
            brightnessFor412And147[min(index, brightnessFor412And147.size - 1)]
        } else {
            min(index, maxSubjectBrightness)
        }
    }

    /**
     * Inverse of realBrightness for table models: an exact value returns its own index. Other
     * models, including IMX174 and IMX482, get the value back unchanged without clamping.
     */
    fun indexBrightness(real: Int): Int {
        return if (isCHIPCCamera() && this != IPC_IMX174_2mp_std && this != IPC_IMX482_2mp_color_std) {
            if (brightnessFor412And147.contains(real)) {
                brightnessFor412And147.indexOf(real)
            } else {
                var index = 0

                // search outward from the value for the nearest listed brightness
                for (i in 0..real) {
                    val left = real - i
                    if (brightnessFor412And147.contains(left)) {
                        index = brightnessFor412And147.indexOf(left)
                        break
                    }
                    val right = real + i
                    if (brightnessFor412And147.contains(right)) {
                        index = brightnessFor412And147.indexOf(right)
                        break
                    }
                }
                index
            }
        } else {
            real
        }
    }

    val needGrayStyle: Boolean get() {
        return this == IPC_IMX174_2mp_std
    }

    /**
     * exposureTimeIndex must lie in 0..maxExposure. Example: on the default table, index 5 gives
     * 0.05 and returns 30, while the last index gives 333.0 and returns 5.
     */
    fun gop(exposureTimeIndex: Int): Int {
        val exp = exposureTimeList[exposureTimeIndex]
        // Exactly 330 falls in this first range and returns 5, because the ranges share that
        // endpoint and the first match wins.
        if (exp in 330f..Float.MAX_VALUE) {
            return 5
        } else if (exp in 100f..330f) {
            return 10
        }
        return 30
    }

    companion object {
        /**
         * Branches are tested top to bottom, so 0x52 resolves to IPC_IMX412_12mp_std, never
         * EBD_Android_ipc_12mp_std.
         */
        fun valueOfSearchCode(searchCode: Byte): CameraType {

            return when (searchCode) {
                IPC_IMX412_12mp_std.searchCode -> {
                    IPC_IMX412_12mp_std
                }
                IPC_IMX412_12mp_long.searchCode -> {
                    IPC_IMX412_12mp_long
                }
                EBD_Android_uvc_12mp_std.searchCode -> {
                    EBD_Android_uvc_12mp_std
                }
                EBD_Android_uvc_5mp_8mp_std.searchCode -> {
                    EBD_Android_uvc_5mp_8mp_std
                }
                IPC_IMX147_20mp_std.searchCode -> {
                    IPC_IMX147_20mp_std
                }
                IPC_IMX147_20mp_long.searchCode -> {
                    IPC_IMX147_20mp_long
                }
                IPC_IMX174_2mp_std.searchCode -> {
                    IPC_IMX174_2mp_std
                }
                IPC_IMX482_2mp_color_std.searchCode -> {
                    IPC_IMX482_2mp_color_std
                }
                IPC_IMX678_8mp_std.searchCode -> {
                    IPC_IMX678_8mp_std
                }
                else -> {
                    // Any other byte, including IPC_JULONG's own 0x50 and the 0 of the HTTP, PC
                    // and UNKNOWN entries, lands here. So HTTP, PC and UNKNOWN are never returned
                    // by this lookup.
                    IPC_JULONG_ipc_std
                }
            }
        }

        fun valueOfQrCode(qrcode: Int) : CameraType {
            // The first match wins, so CAMERA_TYPE_USB always gives EBD_Android_uvc_5mp_8mp_std
            // and never the 12mp UVC entry. IPC_JULONG_ipc_std and UNKNOWN have no branch of their
            // own.
            return when (qrcode) {
                HTTP_5mp_8mp_12mp_std.qrCode -> {
                    HTTP_5mp_8mp_12mp_std
                }
                EBD_Android_uvc_5mp_8mp_std.qrCode -> {
                    EBD_Android_uvc_5mp_8mp_std
                }
                EBD_PC_uvc_5mp_8mp_std.qrCode -> {
                    EBD_PC_uvc_5mp_8mp_std
                }
                EBD_Android_uvc_5mp_8mp_std.qrCode -> {
                    EBD_Android_uvc_5mp_8mp_std
                }
                EBD_Android_ipc_12mp_std.qrCode -> {
                    EBD_Android_ipc_12mp_std
                }
                IPC_IMX412_12mp_std.qrCode -> {
                    IPC_IMX412_12mp_std
                }
                IPC_IMX147_20mp_std.qrCode -> {
                    IPC_IMX147_20mp_std
                }
                IPC_IMX412_12mp_long.qrCode -> {
                    IPC_IMX412_12mp_long
                }
                IPC_IMX147_20mp_long.qrCode -> {
                    IPC_IMX147_20mp_long
                }
                IPC_IMX174_2mp_std.qrCode -> {
                    IPC_IMX174_2mp_std
                }
                IPC_IMX482_2mp_color_std.qrCode -> {
                    IPC_IMX482_2mp_color_std
                }
                IPC_IMX678_8mp_std.qrCode -> {
                    IPC_IMX678_8mp_std
                }
                else -> {
                    // The fallback depends on global state read at call time, so the same unknown
                    // code can yield HTTP or IPC_JULONG depending on ETVersion and ETGlobal.
                    if (ETVersion.preferHttp() || ETGlobal.isHttp()) {
                        HTTP_5mp_8mp_12mp_std
                    } else {
                        IPC_JULONG_ipc_std
                    }
                }
            }
        }

        /**
         * Built on first read of chromaList and then reused. Every caller receives the same
         * mutable ArrayList, so a change made by one caller is seen by all.
         */
        private var _chromaList: ArrayList<Int>? = null

        val chromaList: ArrayList<Int>
            get() {
                if (_chromaList != null) {
                    return _chromaList!!
                }

                val list = ArrayList<Int>()
                _chromaList = list
                // Produces 361 entries, -180 to 180 inclusive, with index 180 holding 0.
                for (i in -180..180) {
                    list.add(i)
                }
                return list
            }

        /**
         * Same lazy, shared caching as _chromaList.
         */
        private var _gammaList: ArrayList<Float>? = null

        val gammaList: ArrayList<Float>
            get() {
                if (_gammaList != null) {
                    return _gammaList!!
                }

                val list = ArrayList<Float>()
                _gammaList = list
                // Produces 24 values from 1.0 to 3.3 in steps of 0.1: 10/10 = 1.0 and 33/10 = 3.3.
                for (i in 10..33) {
                    list.add(i / 10f)
                }
                return list
            }
    }
}
