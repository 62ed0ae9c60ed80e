/* Stand-in for the ad/attribution SDK's init options, under its shipped name: i sets the callback. */
package F5

class a_2 {
  @Volatile var callback: E5.a_2? = null
    private set

  fun i(callback: E5.a_2) {
    this.callback = callback
  }
}
