/*
 * Mutable route record; the no-argument constructor sets every field to an empty, zero or false
 * default.
 */
package pl.renbelio.LOCAL_TOURS.models

class Route(
   var id: Int,
   var name: String,
   var description: String,
   var language:String,
   var startLatitude: Double,
   var startLongtitude: Double,
   var version: Int,
   var folder: String,
   var isVisible:Boolean,
){
    constructor() : this(0,"","","",0.0,0.0,0,"",false)
}
