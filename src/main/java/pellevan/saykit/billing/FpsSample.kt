package pellevan.saykit.billing

/** One frames-per-second reading that [FpsFrameCallback] sends. */
data class FpsSample(val fps: Int)
