package G2
// PLACEHOLDER (skeleton)
class G_2 { companion object { @JvmStatic fun c(uri: android.net.Uri): G_2 = G_2() } }
interface Q
