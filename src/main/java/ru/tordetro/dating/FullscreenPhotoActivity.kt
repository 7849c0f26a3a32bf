/*
 * Shows the photo strings passed in the launching intent as full-screen swipeable pages, with a
 * row of dots marking the current page and left/right arrows that fade out after a pause. onCreate
 * reads the extras and finishes at once if there are no photos; otherwise it wires the adapter,
 * whose tap callback closes the screen, then builds the dots and arrows. Page changes recolour the
 * dots, and both page changes and touches on the pager's inner list call showArrowsTemporarily,
 * which keeps at most one pending hide task on the shared handler; onDestroy cancels that task.
 */
package ru.tordetro.dating

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.tordetro.dating.ui.FullscreenPhotoAdapter

class FullscreenPhotoActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var leftArrow: ImageView
    private lateinit var rightArrow: ImageView
    private lateinit var dotsContainer: LinearLayout
    /**
     * Filled once in onCreate from the "photos" extra, and from "position" for startPosition,
     * which defaults to 0.
     */
    private var photos: List<String> = emptyList()
    private var startPosition: Int = 0
    /**
     * The last hide task posted to the handler, kept so the next show or onDestroy can cancel it;
     * null until the arrows are first shown.
     */
    private var hideArrowsRunnable: Runnable? = null

    // Один Handler, чтобы removeCallbacks находил ранее отложенные задачи
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_photo)

        viewPager = findViewById(R.id.viewPagerFullscreen)
        leftArrow = findViewById(R.id.ivLeftArrow)
        rightArrow = findViewById(R.id.ivRightArrow)
        dotsContainer = findViewById(R.id.dotsContainerFullscreen)

        photos = intent.getStringArrayListExtra("photos") ?: emptyList()
        startPosition = intent.getIntExtra("position", 0)

        // Finishing before any setup means the dot and arrow code never runs with an empty list.
        if (photos.isEmpty()) {
            finish()
            return
        }

        // Закрытие по тапу: фото занимает весь экран, поэтому тап ловит сама страница
        viewPager.adapter = FullscreenPhotoAdapter(photos) { finish() }
        viewPager.setCurrentItem(startPosition)

        setupDotsIndicator()
        setupArrows()

        // Слушатель переключения страниц
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
                showArrowsTemporarily()
            }
        })

        // Показ стрелок при касании. The pager's inner list takes every touch before the pager's
        // own listener, so the list is watched instead.
        (viewPager.getChildAt(0) as RecyclerView).addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Returning false only observes the touch, so swipes and taps still reach the pages
            // and the adapter's close-on-tap callback.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                showArrowsTemporarily()
                return false
            }
        })
    }

    // Рисует точки-индикаторы
    private fun setupDotsIndicator() {
        // The empty case already finished in onCreate, so in practice this hides the indicator for
        // a single photo.
        if (photos.size <= 1) {
            dotsContainer.visibility = View.GONE
            return
        }

        // Clearing first keeps a repeated call from adding a second row of dots.
        dotsContainer.removeAllViews()
        dotsContainer.visibility = View.VISIBLE

        val activeColor = ContextCompat.getColor(this, R.color.gold_1)
        val inactiveColor = ContextCompat.getColor(this, R.color.warm_text)

        for (i in photos.indices) {
            val dot = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(8, 0, 8, 0) }
                // Sizes and the margins of 8 are raw pixels, not dp. The current dot is 18 px wide
                // and the others are 14 px.
                val size = if (i == startPosition) 18 else 14
                setImageDrawable(GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (i == startPosition) activeColor else inactiveColor)
                    setSize(size, size)
                })
            }
            dotsContainer.addView(dot)
        }
    }

    // Меняет цвет и размер точек при прокрутке
    private fun updateDots(position: Int) {
        // Dot i stands for page i. With one photo no dots were added, so the loop does nothing.
        val dotCount = dotsContainer.childCount
        for (i in 0 until dotCount) {
            val dot = dotsContainer.getChildAt(i) as ImageView
            // This cast holds because setupDotsIndicator gave every dot a GradientDrawable as its
            // image.
            val bg = dot.drawable as GradientDrawable
            val size = if (i == position) 18 else 14
            bg.setColor(if (i == position) ContextCompat.getColor(this, R.color.gold_1) else ContextCompat.getColor(this, R.color.warm_text))
            bg.setSize(size, size)
            // A new drawable size takes effect only after the dot is measured again.
            dot.requestLayout()
            dot.invalidate()
        }
    }

    // Стрелки управляют сменой слайдов
    private fun setupArrows() {
        if (photos.size <= 1) {
            leftArrow.visibility = View.GONE
            rightArrow.visibility = View.GONE
            return
        }

        // Обработчик для левой стрелки (назад)
        leftArrow.setOnClickListener {
            val currentItem = viewPager.currentItem
            // Taps at the first page do nothing. Likewise, with 3 photos, the right arrow is
            // ignored at index 2.
            if (currentItem > 0) {
                viewPager.setCurrentItem(currentItem - 1, true)
            }
        }

        // Обработчик для правой стрелки (вперед)
        rightArrow.setOnClickListener {
            val currentItem = viewPager.currentItem
            if (currentItem < photos.size - 1) {
                viewPager.setCurrentItem(currentItem + 1, true)
            }
        }

        // Shows the arrows when the screen opens, so they are visible for 3 seconds before the
        // first hide.
        showArrowsTemporarily()
    }

    private fun showArrowsTemporarily() {
        // Отменяем предыдущий Runnable для скрытия
        hideArrowsRunnable?.let {
            // Only one hide task is ever pending. Each touch or page change therefore pushes the
            // hide back to 3 seconds after the latest one.
            handler.removeCallbacks(it)
        }

        leftArrow.visibility = View.VISIBLE
        rightArrow.visibility = View.VISIBLE
        leftArrow.animate().alpha(0.8f).setDuration(200).start()
        rightArrow.animate().alpha(0.8f).setDuration(200).start()

        // Создаём новый Runnable для скрытия через 3 секунды
        hideArrowsRunnable = Runnable {
            // Fades to transparent, then sets the arrow to GONE so a hidden arrow can no longer
            // take clicks.
            leftArrow.animate().alpha(0f).withEndAction {
                leftArrow.visibility = View.GONE
            }.start()
            rightArrow.animate().alpha(0f).withEndAction {
                rightArrow.visibility = View.GONE
            }.start()
        }

        // Запускаем задержку через Handler
        handler.postDelayed(hideArrowsRunnable!!, 3000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending hide so it cannot run its animations after the activity is destroyed.
        hideArrowsRunnable?.let {
            handler.removeCallbacks(it)
        }
    }
}
