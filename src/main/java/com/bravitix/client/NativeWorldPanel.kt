/*
 * Shows a game session's surroundings as a tiled 2D map with sprites, above a title, a scrolling
 * row of command buttons and a status line. Messages go in through accept, which feeds them to a
 * VisualWorld; refresh then rebuilds the title, status and buttons and asks the inner WorldCanvas
 * to redraw. WorldCanvas reads the shared world, zoom and session on every frame and keeps
 * redrawing every 50 ms while shown, so its animations move. A tap on a tile asks the world for a
 * route, and the panel sends one direction at a time, waiting for the room number in a later
 * Room.Info message to change before it sends the next. Nothing is sent until attach supplies a
 * session.
 */
package com.bravitix.client

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Random
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import org.json.JSONObject

class NativeWorldPanel(ctx: Context) : LinearLayout(ctx) {
    private var session: GameSession? = null
    private var world = VisualWorld()
    private val title = TextView(ctx)
    private val actions = LinearLayout(ctx)
    private val mapView = WorldCanvas(ctx)
    private val prefs = ctx.getSharedPreferences("visual-ui", Context.MODE_PRIVATE)
    /**
     * Zoom multiplier on the fitted tile size, kept within 0.65 to 4 and stored in preferences per
     * map type; the canvas pinch handler changes it through setZoom.
     */
    @JvmField internal var zoom = 1f
    /**
     * Map type whose saved zoom is loaded; -1 matches no type, so the first refresh after attach
     * always reloads the zoom.
     */
    private var zoomType = -1
    /**
     * Directions still to send on the current walk, as indexes into VisualWorld.directions.
     */
    private var walking = ArrayDeque<Int>()
    /**
     * Room number the last step was sent from, or -1 when no step is pending; nextStep sends
     * nothing while it is set.
     */
    private var awaiting = -1
    private val status = TextView(ctx)
    private val gold = Color.rgb(238, 218, 151)
    private var combat = false
    private var textOnly = false
    /**
     * Send time of the latest step, used as a token so a timeout from an earlier step can't cancel
     * a newer one.
     */
    private var lastIssued = 0L

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(16, 32, 43))
        title.setTextColor(gold); title.textSize = 14f; title.setPadding(dp(10), dp(5), dp(10), 0); title.maxLines = 2
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        actions.orientation = HORIZONTAL
        val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(actions) }
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f))
        status.setTextColor(Color.rgb(164, 193, 204)); status.textSize = 10f; status.setPadding(dp(10), 0, dp(10), dp(3))
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        title.text = "BRAVITIX · 2D BETA"
        status.text = "Connect to receive your surroundings"
        // Buttons are built once here so the bar is usable before any session is attached.
        renderActions()
    }

    /**
     * Converts density-independent pixels to device pixels, truncating; at density 2.0, dp(14)
     * gives 28.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    fun attach(value: GameSession) {
        // A new session starts with a fresh world and no walk, and zoomType -1 forces refresh to
        // load the saved zoom again.
        walking.clear(); awaiting = -1; session = value; world = VisualWorld(); zoomType = -1
        // Replays the session's stored visual messages so the map appears at once instead of
        // waiting for the next update.
        value.visualMessages.forEach { (k, v) -> world.update(k, v) }
        refresh()
    }

    fun accept(name: String, data: String) {
        // The room number is read before the update so a move can be detected by comparing it
        // afterwards.
        val previous = world.vnum; if (!world.update(name, data)) return
        // A Room.Info that moves the player out of the room the pending step was sent from clears
        // the wait and schedules the next step after 80 ms.
        if (name == "Room.Info" && world.vnum != previous && awaiting == previous) { awaiting = -1; postDelayed({ nextStep() }, 80) }
        refresh()
    }

    fun refresh() {
        val map = world.map
        val type = map?.optInt("type", 0) ?: 0
        // Loads the zoom only when the map type changes, defaulting to 1.45 for type 0 and 1 for
        // other types; for example, moving from type 0 to type 2 with nothing saved sets zoom to
        // 1.
        if (type != zoomType) { zoomType = type; zoom = prefs.getFloat("zoom-$type", if (type == 0) 1.45f else 1f).coerceIn(.65f, 4f) }
        val opponent = session?.msdp?.get("OPPONENT_NAME")?.trim().orEmpty()
        // The opponent name counts as no combat when blank or one of the listed placeholder
        // values.
        val nowCombat = opponent.isNotBlank() && opponent !in listOf("None", "none", "0", "Nobody")
        // Entering combat drops any walk in progress, and each combat change reweights the panel
        // through resize.
        if (combat != nowCombat) { combat = nowCombat; if (combat) { walking.clear(); awaiting = -1 }; resize() }
        // Outside combat the title joins the cleaned zone and room names, skipping blank ones, and
        // falls back to the default title when both are blank.
        title.text = if (combat) "⚔ COMBAT · $opponent" else listOf(VisualWorld.clean(world.info.optString("zone")), VisualWorld.clean(world.info.optString("name"))).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "BRAVITIX · 2D BETA" }
        title.setTextColor(if (combat) Color.rgb(255, 135, 115) else gold)
        status.text = when {
            // Counts as disconnected when there is no session, no connection, or the connection
            // reports itself disconnected.
            session?.connection?.let { !it.isDisconnected } != true -> "Disconnected · cached surroundings"
            map == null -> "Waiting for map · text gameplay remains available"
            else -> "Tap a connected tile to walk · pinch to zoom"
        }
        renderActions(); mapView.invalidate()
    }

    /**
     * Sets this panel's weight in its parent layout: 0.01 in text-only mode, 0.28 in combat and
     * 1.5 otherwise, and hides the map in text-only mode so the text log gets the space.
     */
    private fun resize() { (layoutParams as? LayoutParams)?.let { it.weight = if (textOnly) .01f else if (combat) .28f else 1.5f; layoutParams = it }; mapView.visibility = if (textOnly) GONE else VISIBLE }

    private fun button(label: String, action: () -> Unit) {
        Button(context).apply {
            text = label; textSize = 11f; isAllCaps = false; setTextColor(gold); minWidth = 0; minimumWidth = 0; setPadding(dp(8), 0, dp(8), 0)
            setOnClickListener { action() }
            // Each new button is appended to the scrolling action row.
            actions.addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, dp(38)))
        }
    }

    private fun renderActions() {
        // The row is rebuilt from scratch on every refresh, so the occupant count and room actions
        // follow the latest world data.
        actions.removeAllViews()
        button("Here ${world.chars.length()}") { showHere() }
        button("−") { setZoom(zoom / 1.2f) }; button("+") { setZoom(zoom * 1.2f) }; button("Fit") { setZoom(1f) }
        button(if (textOnly) "Show map" else "Text") { textOnly = !textOnly; resize() }
        // Of the actions the room reports, only enter, leave and land get buttons, each sending
        // that word as a command.
        world.info.optJSONArray("actions")?.let { array -> for (i in 0 until array.length()) {
            val action = array.optString(i); if (action in listOf("enter", "leave", "land")) button(action.replaceFirstChar { it.uppercase() }) { command(action) }
        } }
    }

    /**
     * Every zoom change is written to preferences under the current map type, so each map type
     * remembers its own zoom.
     */
    internal fun setZoom(value: Float) { zoom = value.coerceIn(.65f, 4f); prefs.edit().putFloat("zoom-$zoomType", zoom).apply(); mapView.invalidate() }
    /**
     * Any manual command cancels an automatic walk first; the command goes out with a CR LF ending
     * only when connected.
     */
    private fun command(value: String) { walking.clear(); awaiting = -1; if (session?.connection?.let { !it.isDisconnected } == true) session?.send("$value\r\n") }

    private fun showHere() {
        // Characters are listed before items, and names are picked in the same order, so a dialog
        // index points to the matching entry.
        val all = (0 until world.chars.length()).mapNotNull { world.chars.optJSONObject(it) } + (0 until world.items.length()).mapNotNull { world.items.optJSONObject(it) }
        val names = all.map { VisualWorld.clean(it.optString("name")) }.toTypedArray()
        if (all.isEmpty()) { AlertDialog.Builder(context).setTitle("Current room").setMessage("No visible occupants or items reported.").setPositiveButton("Look around") { _, _ -> command("look") }.setNegativeButton("Close", null).show(); return }
        AlertDialog.Builder(context).setTitle("Current room").setItems(names) { _, index ->
            val word = names[index].split(Regex("\\s+")).lastOrNull { it.matches(Regex("[A-Za-z][A-Za-z'-]*")) }?.lowercase() ?: return@setItems
            AlertDialog.Builder(context).setTitle(names[index]).setItems(arrayOf("Look", "Analyze")) { _, action -> command((if (action == 0) "look " else "analyze ") + word) }.setNegativeButton("Close", null).show()
        }.setNegativeButton("Close", null).show()
    }

    private fun walk(x: Int, y: Int) {
        if (combat || session?.connection?.let { !it.isDisconnected } != true) return
        // A null route means the world found no path to the tile through the exits it knows.
        val route = world.route(x, y)
        if (route == null) { status.text = "No route through the visible exits to that tile"; return }
        // Replaces any walk in progress and clears the wait so the first step goes out at once.
        walking = ArrayDeque(route); awaiting = -1; nextStep()
    }

    private fun nextStep() {
        // Does nothing in combat, while a step is awaiting its room change, with an empty queue,
        // or while disconnected; a later accept call restarts the walk once the room changes.
        if (combat || awaiting >= 0 || walking.isEmpty() || session?.connection?.let { !it.isDisconnected } != true) return
        val direction = walking.removeFirst()
        // The whole walk is dropped if the next direction is not an exit the world shows for the
        // current room.
        if (!world.visibleExit(direction)) { walking.clear(); return }
        // The current room number is stored as what accept must see the player leave before the
        // next step is sent.
        awaiting = world.vnum; lastIssued = SystemClock.uptimeMillis(); val token = lastIssued
        session?.send("${VisualWorld.directions[direction]}\r\n")
        // Stop walking if the room has not changed after this step.
        postDelayed({ if (awaiting >= 0 && lastIssued == token) { walking.clear(); awaiting = -1; status.text = "Movement stopped · check the activity log" } }, 1800)
    }

    /**
     * Draws the map from the shared world on every frame and turns taps into walks and pinches
     * into zoom changes.
     */
    internal inner class WorldCanvas(ctx: Context) : View(ctx) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        /**
         * Decoded sprite sheets by asset name, and source rectangles by "sheet:index", so each
         * sheet is decoded and trimmed only once.
         */
        val sheets = HashMap<String, Bitmap>(); val crops = HashMap<String, Rect>()
        /**
         * The catalog is read from assets when the view is built; its "bounds" give saved sprite
         * rectangles and its "entries" map NPC names to sprites.
         */
        val catalog = JSONObject(context.assets.open("visual/catalog.json").bufferedReader().use { it.readText() })
        /**
         * tile, ox and oy are set by each onDraw, and the touch handler maps taps back to grid
         * cells using the latest drawn values.
         */
        var tile = 32f; var ox = 0f; var oy = 0f; var downX = 0f; var downY = 0f; var scaling = false
        /**
         * A pinch sets scaling so the finger lift that ends it is not taken as a tap.
         */
        val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() { override fun onScale(d: ScaleGestureDetector): Boolean { scaling = true; setZoom(zoom * d.scaleFactor); return true } })
        /**
         * A sheet that fails to load gives null and is not cached, so loading is tried again on
         * the next call.
         */
        fun sheet(key: String): Bitmap? = sheets[key] ?: runCatching { context.assets.open("visual/$key.webp").use(BitmapFactory::decodeStream) }.getOrNull()?.also { sheets[key] = it }
        fun crop(key: String, index: Int, bitmap: Bitmap): Rect {
            val cacheKey = "$key:$index"; crops[cacheKey]?.let { return it }
            val saved = catalog.optJSONObject("bounds")?.optJSONArray(key)?.optJSONArray(index)
            // Fallback grid sizes per sheet, used when the catalog has no saved bounds for that
            // sprite.
            val columns = when (key) { "races" -> 4; "characters" -> 4; "props" -> 4; "terrain" -> 3; "guardians" -> 2; else -> 4 }
            val rows = when (key) { "races" -> 4; "characters" -> 3; "props" -> 2; "terrain" -> 2; "guardians" -> 1; else -> 4 }
            val cellWidth = bitmap.width / columns; val cellHeight = bitmap.height / rows
            // Saved bounds are read as x, y, width and height; otherwise the cell comes from the
            // grid, so on a 512×512 races sheet (4×4, 128 px cells) index 5 gives left 128, top
            // 128.
            var left = saved?.optInt(0) ?: (index % columns) * cellWidth
            var top = saved?.optInt(1) ?: (index / columns) * cellHeight
            var right = saved?.let { left + it.optInt(2) } ?: left + cellWidth
            var bottom = saved?.let { top + it.optInt(3) } ?: top + cellHeight
            // Clamping keeps the rectangle inside the bitmap and at least one pixel wide and tall,
            // even with bad saved bounds.
            left = left.coerceIn(0, bitmap.width - 1); top = top.coerceIn(0, bitmap.height - 1); right = right.coerceIn(left + 1, bitmap.width); bottom = bottom.coerceIn(top + 1, bitmap.height)
            // Terrain tiles are left untrimmed so they fill their whole cell.
            if (key != "terrain") {
                // Trim transparent margins, sampling every second pixel.
                var minX = right; var minY = bottom; var maxX = left; var maxY = top
                var y = top; while (y < bottom) { var x = left; while (x < right) { if (Color.alpha(bitmap.getPixel(x, y)) > 100) { minX = min(minX, x); minY = min(minY, y); maxX = max(maxX, x); maxY = max(maxY, y) }; x += 2 }; y += 2 }
                // Pixels with alpha above 100 mark the sprite; the box gets 2 px padding before
                // and 3 px after but never grows past the cell, and a cell with no such pixels
                // keeps its full size.
                if (maxX > minX && maxY > minY) { left = max(left, minX - 2); top = max(top, minY - 2); right = min(right, maxX + 3); bottom = min(bottom, maxY + 3) }
            }
            return Rect(left, top, right, bottom).also { crops[cacheKey] = it }
        }
        fun art(canvas: Canvas, key: String, index: Int, cx: Float, bottom: Float, targetHeight: Float) {
            // Races 3 and 12 are drawn from the separate correctedRaces sheet instead of races.
            val sourceKey = if (key == "races" && index in listOf(3, 12)) "correctedRaces" else key
            // Width keeps the source aspect ratio: a 100×200 crop drawn 60 px tall is 30 px wide,
            // centred on cx and standing on bottom.
            val bitmap = sheet(sourceKey) ?: return; val clip = crop(sourceKey, index, bitmap); val width = targetHeight * clip.width() / clip.height(); paint.alpha = 255
            canvas.drawBitmap(bitmap, clip, RectF(cx - width / 2, bottom - targetHeight, cx + width / 2, bottom), paint)
        }
        fun label(canvas: Canvas, value: String, x: Float, y: Float) {
            // Text size grows with the tile but is never below 10 px.
            paint.textSize = max(10f, tile * .19f); paint.typeface = Typeface.DEFAULT_BOLD; paint.textAlign = Paint.Align.CENTER
            // Cleaned text is cut to 34 characters and drawn centred on x over a translucent
            // rounded backing.
            val text = VisualWorld.clean(value).take(34); val w = paint.measureText(text)
            paint.color = 0xDD10222B.toInt(); canvas.drawRoundRect(x - w / 2 - 5, y - paint.textSize - 2, x + w / 2 + 5, y + 3, 4f, 4f, paint)
            paint.color = gold; canvas.drawText(text, x, y, paint)
        }
        /**
         * A numeric race is clamped to 0..15; a text race keeps only its lowercase letters, and
         * names outside the aliases and list map to 0, so "Half-Saiyan" becomes "halfsaiyan" and
         * index 7.
         */
        fun race(value: Any?): Int { if (value is Number) return value.toInt().coerceIn(0, 15); val key = value.toString().lowercase().replace(Regex("[^a-z]"), ""); return when (key) { "sphinx" -> 6; "saiyan" -> 3; "halfsaiyan" -> 7; "namekian" -> 1; "saibaman" -> 13; else -> listOf("human", "namek", "icer", "saiyajin", "majin", "android", "sphinxian", "halfbreed", "bioandroid", "konatsu", "changeling", "demon", "tuffle", "saiba", "kaio", "angel").indexOf(key).coerceAtLeast(0) } }

        fun actor(canvas: Canvas, obj: JSONObject, x: Float, y: Float, self: Boolean = false) {
            val source = obj.optString("name"); val clean = VisualWorld.clean(source)
            // Only NPCs are looked up in the catalog entries, by lowercased cleaned name; players
            // and unmatched NPCs fall back to race sprites.
            val entry = if (obj.optBoolean("npc")) catalog.getJSONObject("entries").let { entries -> entries.optJSONObject(clean.lowercase()) } else null
            // Flying actors float 0.15 tile up and bob by 0.035 tile on a sine of uptime.
            val flying = obj.optBoolean("flying"); val float = if (flying) sin(SystemClock.uptimeMillis() / 320.0).toFloat() * .035f + .15f else 0f
            paint.color = 0x55000000; canvas.drawOval(x - tile * .18f, y - tile * .08f, x + tile * .18f, y + tile * .02f, paint)
            // The player's own actor gets a gold ring around its shadow; the paint style is reset
            // to FILL so later shapes are filled.
            if (self) { paint.color = gold; paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; canvas.drawOval(x - tile * .23f, y - tile * .09f, x + tile * .23f, y + tile * .05f, paint); paint.style = Paint.Style.FILL }
            art(canvas, entry?.optString("sheet") ?: "races", entry?.optInt("index") ?: race(obj.opt("race")), x, y - float * tile, tile * .94f)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas); canvas.drawColor(Color.rgb(13, 27, 39)); val map = world.map
            if (map == null) { paint.color = gold; paint.textSize = dp(13).toFloat(); paint.textAlign = Paint.Align.CENTER; canvas.drawText("Your world appears after login", width / 2f, height / 2f, paint); return }
            val w = map.optInt("w"); val h = map.optInt("h"); val px = map.optInt("px"); val py = map.optInt("py"); val type = map.optInt("type"); val planet = map.optInt("planet")
            // The tile size fits the whole grid at zoom 1 and the offsets centre the player's
            // tile; a 1000×600 view with a 20×12 map at zoom 1.45 gives tile 72.5.
            tile = min(width.toFloat() / w, height.toFloat() / h) * zoom; ox = width / 2f - (px + .5f) * tile; oy = height / 2f - (py + .5f) * tile
            // Zone and room name decide the colours of unknown tiles and whether city props appear
            // on them.
            val room = world.info.optString("zone").lowercase(); val city = room.contains("city") || room.contains("capital"); val indoors = world.info.optBoolean("indoors") || world.info.optInt("sector") == 0; val lookout = room.contains("lookout") || world.info.optString("name").contains("Lookout")
            if (type == 2) {
                canvas.drawColor(Color.rgb(7, 14, 31))
                // A fixed seed gives the stars the same positions each frame, so only their
                // twinkling alpha changes.
                val random = Random(4632)
                repeat(111) { i -> val sx = random.nextFloat() * width; val sy = random.nextFloat() * height; paint.color = Color.argb(90 + (sin(SystemClock.uptimeMillis() / 900.0 + i) * 55).toInt(), 185, 212, 242); canvas.drawCircle(sx, sy, if (i % 9 == 0) 1.7f else .7f, paint) }
            }
            val terrain = sheet("terrain")
            for (z in 0 until h) for (x in 0 until w) {
                val screenX = ox + x * tile; val screenY = oy + z * tile
                // Tiles wholly outside the view are skipped.
                if (screenX > width || screenY > height || screenX + tile < 0 || screenY + tile < 0) continue
                // The player's own tile takes its sector from the room info when present; a tile
                // counts as unknown only with a negative sector and a blank cell label.
                val sector = if (x == px && z == py) world.info.optInt("sector", world.grid("terrain", x, z)) else world.grid("terrain", x, z); val unknown = sector < 0 && VisualWorld.clean(world.cell(x, z)).isBlank()
                val roofed = world.grid("indoors", x, z, 0) > 0 || (x == px && z == py && indoors)
                // Type 2 maps draw listed sectors as shaded circles or rounded bars and skip all
                // terrain drawing below.
                if (type == 2) {
                    when (sector) {
                        in listOf(1, 8, 12, 13, 11) -> { val base = when (sector) { 1 -> Color.rgb(72, 154, 204); 8 -> Color.rgb(255, 214, 100); 12 -> Color.rgb(81, 167, 129); 13 -> Color.rgb(185, 223, 238); else -> Color.rgb(173, 146, 190) }; paint.shader = RadialGradient(screenX + tile * .4f, screenY + tile * .4f, tile * .5f, base, Color.rgb(17, 31, 57), Shader.TileMode.CLAMP); paint.alpha = 255; canvas.drawCircle(screenX + tile / 2, screenY + tile / 2, tile * .31f, paint); paint.shader = null }
                        in listOf(0, 17, 18) -> { paint.color = Color.rgb(170, 190, 202); canvas.drawRoundRect(screenX + tile * .2f, screenY + tile * .35f, screenX + tile * .8f, screenY + tile * .65f, tile * .07f, tile * .07f, paint) }
                    }; continue
                }
                if (unknown) {
                    paint.color = when { lookout -> Color.rgb(157, 193, 214); indoors -> Color.rgb(41, 54, 66); city -> Color.rgb(80, 106, 112); else -> Color.rgb(55, 79, 69) }
                    canvas.drawRect(screenX, screenY, screenX + tile + 1, screenY + tile + 1, paint)
                    // City zones draw one of two alternating props on unknown outdoor tiles,
                    // chosen by the parity of x + z.
                    if (city && !indoors) art(canvas, "props", (x + z) % 2, screenX + tile / 2, screenY + tile * .95f, tile * .8f)
                    continue
                }
                val variant = when {
                    // Order matters: a roofed tile takes variant 3 whatever its sector.
                    roofed -> 3; sector in listOf(6, 7, 8) -> 2; sector in listOf(12, 13) -> 4; sector == 19 -> 5
                    sector in listOf(0, 1, 21, 22, 24, 25) -> 3; sector in listOf(4, 5, 11) -> 1; else -> 0
                }
                // Tiles are drawn one pixel larger to hide seams between neighbours.
                if (terrain != null) { paint.alpha = 255; canvas.drawBitmap(terrain, crop("terrain", variant, terrain), RectF(screenX, screenY, screenX + tile + 1, screenY + tile + 1), paint) }
                if (planet == 3 || planet == 4) { paint.color = if (planet == 3) 0x303CDAE0 else 0x559FCBE5; canvas.drawRect(screenX, screenY, screenX + tile, screenY + tile, paint) }
                // Listed sectors on open tiles get a prop that sways with uptime; planet 3 uses a
                // different prop index.
                if (sector in listOf(3, 14) && !roofed) art(canvas, "props", if (planet == 3) 6 else 3, screenX + tile / 2 + sin(SystemClock.uptimeMillis() / 1100.0 + x).toFloat() * tile * .012f, screenY + tile * .93f, tile * .86f)
                if (sector in listOf(5, 11, 12)) art(canvas, "props", 4, screenX + tile / 2, screenY + tile * .92f, tile * .72f)
                if (type == 1 && sector == 1) art(canvas, "props", 1, screenX + tile / 2, screenY + tile * .9f, tile * .86f)
                if (type == 1 && sector == 18) { paint.color = Color.rgb(41, 45, 55); canvas.drawRoundRect(screenX + tile * .2f, screenY + tile * .25f, screenX + tile * .8f, screenY + tile * .9f, tile * .3f, tile * .3f, paint); label(canvas, "Entrance", screenX + tile / 2, screenY + tile * .18f) }
                if (sector in listOf(6, 7, 8)) { paint.color = 0x55FFFFFF.toInt(); paint.strokeWidth = 1f; repeat(3) { j -> val wy = screenY + tile * ((j + .5f) / 3) + sin(SystemClock.uptimeMillis() / 700.0 + x + j).toFloat() * tile * .03f; canvas.drawLine(screenX + tile * .15f, wy, screenX + tile * .75f, wy, paint) } }
                if (type == 0) {
                    val exits = world.grid("exits", x, z)
                    // On type 0 maps a wall line is drawn on each side whose exit bit is clear,
                    // with bit 0 top, 1 right, 2 bottom and 3 left; exits 5 draws only the right
                    // and left edges, and a negative value draws none.
                    if (exits >= 0) { paint.color = 0xEE101923.toInt(); paint.strokeWidth = max(1.5f, tile * .035f); repeat(4) { dir -> if ((exits and (1 shl dir)) == 0) when (dir) { 0 -> canvas.drawLine(screenX, screenY, screenX + tile, screenY, paint); 1 -> canvas.drawLine(screenX + tile, screenY, screenX + tile, screenY + tile, paint); 2 -> canvas.drawLine(screenX, screenY + tile, screenX + tile, screenY + tile, paint); 3 -> canvas.drawLine(screenX, screenY, screenX, screenY + tile, paint) } } }
                }
            }
            // Markers on the player's tile or off the grid are skipped; each is copied before
            // "npc" is set so the world's own marker is left unchanged.
            map.optJSONArray("markers")?.let { markers -> for (i in 0 until markers.length()) { val marker = markers.optJSONObject(i) ?: continue; val mx = marker.optInt("x", -1); val my = marker.optInt("y", -1); if (mx in 0 until w && my in 0 until h && !(mx == px && my == py)) actor(canvas, JSONObject(marker.toString()).apply { put("npc", marker.optString("role") != "player") }, ox + (mx + .5f) * tile, oy + (my + .87f) * tile) } }
            // Up to six characters stand around the centre in rows of three; i = 4 lands in the
            // middle column of the second row.
            repeat(min(6, world.chars.length())) { i -> world.chars.optJSONObject(i)?.let { val cx = width / 2f + ((i % 3) - 1) * tile * .38f; val cy = height / 2f + (i / 3) * tile * .25f + tile * .15f; actor(canvas, it, cx, cy) } }
            // The player is drawn last, so it is on top, from session name, race and a flying flag
            // taken from either the position or the prompt.
            actor(canvas, JSONObject().apply { put("name", session?.charName ?: ""); put("race", session?.msdp?.get("RACE") ?: 0); put("flying", session?.msdp?.get("POSITION")?.contains("fly", true) == true || session?.currentPrompt?.contains("[FLY]") == true) }, width / 2f, height / 2f + tile * .48f, true)
            if (type > 0 && world.info.optString("name").isNotBlank() && (world.info.optJSONArray("actions")?.length() ?: 0) > 0) label(canvas, world.info.optString("name"), width / 2f, height / 2f - tile * .55f)
            // Redrawing every 50 ms while shown keeps the animations moving;
            // onWindowVisibilityChanged restarts the loop when the window becomes visible again.
            if (isShown && windowVisibility == VISIBLE) postInvalidateDelayed(50)
        }

        /**
         * Counts taps as clicks; walking itself is started from onTouchEvent.
         */
        override fun performClick(): Boolean { super.performClick(); return true }
        override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); if (visibility == VISIBLE) invalidate() }
        override fun onTouchEvent(event: MotionEvent): Boolean {
            scaler.onTouchEvent(event)
            when (event.actionMasked) {
                // Keeps the parent from taking the gesture while a tap or pinch is in progress.
                MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; scaling = false; parent?.requestDisallowInterceptTouchEvent(true) }
                // A lift within 14 dp of the touch-down that was not part of a pinch is a tap;
                // floor maps it to grid coordinates, so points left of or above the grid give
                // negative values for walk to handle.
                MotionEvent.ACTION_UP -> { if (!scaling && kotlin.math.hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()).toFloat() < dp(14)) { performClick(); walk(kotlin.math.floor(((event.x - ox) / tile).toDouble()).toInt(), kotlin.math.floor(((event.y - oy) / tile).toDouble()).toInt()) }; parent?.requestDisallowInterceptTouchEvent(false) }
                MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
            }; return true
        }
    }
}
