package pl.renbelio.LOCAL_TOURS.models

class Track(
   var id: Int,
   var name: String,
   var description: String,
   var latitude: Double,
   var longitude: Double,
   var radius: Int,
   var isEnabled: Boolean,
   var isMap: Boolean,
   var isPlaying: Boolean,
   var isChosen: Boolean,
) : Cloneable {
    /**
     * All fields default to zero, empty text or false.
     */
    constructor() : this(0,"","",0.0,0.0,0,false,false,false,false)

    /**
     * The id padded to two digits, 7 gives "07": the name of the track's audio file.
     */
    val stringWithLeadingZeros get() = id.toString().padStart(2, '0')

    public override fun clone() = super.clone() as Track
}
