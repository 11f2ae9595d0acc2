/*
 * Draws up to three data series as a vertically scrollable line chart, with a legend whose entries
 * can hide and restore single series. onInflate reads the XML attributes before onCreateView
 * builds the views, and onCreateView applies the title, the legend labels and the click handlers.
 * Callers push data through updateChartData. It keeps an untouched copy in entitiesOriginal and
 * the visible subset in entitiesFiltered. Legend taps in toggleView edit only the filtered list,
 * and both paths redraw through refreshGraph, which rebuilds every Line and x-axis label from
 * scratch.
 */
package com.lorvolia.corona.presentation.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.MathUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.ChartData

import lecho.lib.hellocharts.gesture.ContainerScrollType
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.ValueShape
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.util.ChartUtils
import lecho.lib.hellocharts.view.LineChartView

class LineChartFragment : Fragment() {

    private val numberOfLines = 3
    private val maxNumberOfLines = 3

    /**
     * Sets the viewport width in resetViewport: with 7 points the x range is 0 to 6.
     */
    private var numberOfPoints = 7
    var numbersTab = Array(maxNumberOfLines) { FloatArray(numberOfPoints) }

    private val hasAxes = true
    private val hasLines = true
    private val hasPoints = true

    private val shape = ValueShape.CIRCLE
    private var hasLabels = true
    private val isCubic = true
    private val isFilled = true
    private var hasLabelForSelected = true
    private var pointsHaveDifferentColor = false
    private var hasAxesNames = false

    /**
     * Holds every series from the last updateChartData call, in legend order, so a hidden series
     * can be restored at its original index.
     */
    private var entitiesOriginal = mutableListOf<List<ChartData>>()
    /**
     * Holds the series currently drawn; toggleView adds to and removes from this list.
     */
    private var entitiesFiltered = mutableListOf<List<ChartData>>()

    private lateinit var chartView: LineChartView
    private lateinit var data: LineChartData
    private lateinit var tvHeading: CustomTextView
    private lateinit var tvInfected: CustomTextView
    private lateinit var tvRecovered: CustomTextView
    private lateinit var tvDeaths: CustomTextView

    private var title: CharSequence = ""
    private var hasClickEvent = true

    /**
     * Filled by refreshGraph only when hasLabels is true, with one entry per point of every drawn
     * series; the touch listener looks labels up here by point index.
     */
    private val xAxisColValues = mutableListOf<AxisValue>()
    private var labels = arrayOf<String>()
    /**
     * Stays false after updateChartData receives fewer than two series, so a lone series cannot be
     * hidden from the legend.
     */
    private var canClick = true

    /**
     * Gives no XML attributes, so the field defaults apply: clicks enabled and point labels on.
     */
    companion object {
        fun newInstance(): LineChartFragment {
            return LineChartFragment()
        }
    }

    /**
     * Runs only when the fragment is declared in a layout, before onCreateView. An attribute that
     * is absent falls back to the getBoolean defaults here, which turn clicks and point labels
     * off, unlike the field defaults.
     */
    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)

        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.FragmentChartAttributes)

        if (typedArray.hasValue(R.styleable.FragmentChartAttributes_title)) {
            title = typedArray.getText(R.styleable.FragmentChartAttributes_title)
        }

        // Indices into FragmentChartAttributes
        hasClickEvent = typedArray.getBoolean(5, false)
        hasLabelForSelected = typedArray.getBoolean(8, true)
        hasLabels = typedArray.getBoolean(9, false)

        // A resource id of 0 means no label array was given, so labels stays empty and the legend
        // keeps its default strings.
        val labelArrayResId = typedArray.getResourceId(16, 0)
        if (labelArrayResId != 0) {
            labels = resources.getStringArray(labelArrayResId)
        }

        typedArray.recycle()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_chart_line, container, false)
        chartView = view.findViewById(R.id.chartView)
        tvHeading = view.findViewById(R.id.tvHeading)
        tvInfected = view.findViewById(R.id.tvInfected)
        tvRecovered = view.findViewById(R.id.tvRecovered)
        tvDeaths = view.findViewById(R.id.tvDeaths)

        // Joins the multi-line default legend string into a single line; labels[0] below replaces
        // it when present.
        tvInfected.text = getString(R.string.lbl_infected_cases).replace("\n", " ")

        chartView.onValueTouchListener = ValueTouchListener()

        if (title.isEmpty()) {
            tvHeading.visibility = View.GONE
        } else {
            tvHeading.text = title
        }

        // Legend slot order is infected, deaths, recovered, matching click positions 0, 1 and 2,
        // which index entitiesOriginal.
        if (labels.isNotEmpty())
            tvInfected.text = labels[0]
        if (labels.size > 1)
            tvDeaths.text = labels[1]
        if (labels.size > 2)
            tvRecovered.text = labels[2]

        // Selected means the series is shown; toggleView flips this state on each tap.
        tvInfected.isSelected = true
        tvDeaths.isSelected = true
        tvRecovered.isSelected = true
        if (hasClickEvent) {
            tvInfected.setOnClickListener { v -> toggleView(v, 0) }
            tvDeaths.setOnClickListener { v -> toggleView(v, 1) }
            tvRecovered.setOnClickListener { v -> toggleView(v, 2) }
        }

        chartView.isViewportCalculationEnabled = true
        chartView.setContainerScrollEnabled(true, ContainerScrollType.VERTICAL)
        chartView.isValueSelectionEnabled = hasLabelForSelected
        // Must follow the chartView assignment because it reads chartView.maximumViewport.
        resetViewport()

        return view
    }

    /**
     * Toggles one series and redraws. Worked example with originals [A,B,C]: hiding B and C leaves
     * [A]. Restoring C (position 2) appends because 2 is not less than 1, giving [A,C]. Restoring
     * B (position 1) then inserts at index 1, giving [A,B,C].
     */
    private fun toggleView(v: View, position: Int) {
        if (!canClick) return

        val isSelected = !v.isSelected
        v.isSelected = isSelected
        // Taps on legends for series that were never supplied only flip the selection state.
        if (entitiesOriginal.size > position) {
            if (isSelected) {
                if (position < entitiesFiltered.size) {
                    entitiesFiltered.add(position, entitiesOriginal[position])
                } else {
                    entitiesFiltered.add(entitiesOriginal[position])
                }
                refreshGraph(entitiesFiltered)
            } else {
                // Removes the first list equal to the original; List equality compares contents,
                // so two series with equal contents are interchangeable here.
                entitiesFiltered.remove(entitiesOriginal[position])
                refreshGraph(entitiesFiltered)
            }
        }
    }

    /**
     * Starts from a copy of the current maximum viewport and overrides all four bounds: y from 0
     * to 100, x from 0 to numberOfPoints minus 1.
     */
    private fun resetViewport() {
        // Reset viewport height range to (0,100)
        val v = Viewport(chartView.maximumViewport)
        v.bottom = 0f
        v.top = 100f
        v.left = 0f
        v.right = numberOfPoints.toFloat() - 1
        chartView.maximumViewport = v
        chartView.currentViewport = v
    }

    /**
     * Does nothing until the fragment is attached. Legend state is reset to all selected only when
     * two or more series arrive.
     */
    fun updateChartData(entities: MutableList<List<ChartData>>) {
        if (!isAdded) return
        canClick = false
        val size = entities.size
        if (size > 1) {
            tvInfected.isSelected = true
            tvDeaths.isSelected = true
            tvRecovered.isSelected = true
            canClick = true
            toggleLegends(size)
        }
        // entitiesFiltered refers to the caller's list itself, so later legend taps add to and
        // remove from that list; entitiesOriginal is a separate copy.
        entitiesFiltered = entities
        entitiesOriginal = mutableListOf()
        entitiesOriginal.addAll(entities)
        refreshGraph(entitiesFiltered)
    }

    /**
     * Shows one legend entry per series, up to three; any size of 3 or more shows all three.
     */
    private fun toggleLegends(size: Int) {
        when (size) {
            1 -> {
                tvInfected.visibility = View.VISIBLE
                tvDeaths.visibility = View.GONE
                tvRecovered.visibility = View.GONE
            }
            2 -> {
                tvInfected.visibility = View.VISIBLE
                tvDeaths.visibility = View.VISIBLE
                tvRecovered.visibility = View.GONE
            }
            else -> {
                tvInfected.visibility = View.VISIBLE
                tvDeaths.visibility = View.VISIBLE
                tvRecovered.visibility = View.VISIBLE
            }
        }
    }

    /**
     * x is each point's index in its series, not its key. Each point's value is labelled through
     * MathUtils.withSuffix.
     */
    private fun refreshGraph(filteredEntityList: List<List<ChartData>>) {
        xAxisColValues.clear()
        val lines = mutableListOf<Line>()
        // Each line takes the colour of its last point; an empty series keeps the previous line's
        // colour, or COLORS[0] for the first line.
        var pColor = ChartUtils.COLORS[0]
        for (i in filteredEntityList.indices) {
            val entities = filteredEntityList[i]
            val values = mutableListOf<PointValue>()
            for (j in entities.indices) {
                values.add(PointValue(j.toFloat(), entities[j].value).apply {
                    setLabel(MathUtils.withSuffix(entities[j].value))
                })
                if (hasLabels) {
                    val key = entities[j].key
                    // A key longer than 10 characters is cut to characters 4 through 9, six in
                    // all, before trimming. A 12-character key therefore loses its first four and
                    // last two characters.
                    if (key.length > 10) {
                        val axisValue =
                            AxisValue(j.toFloat()).setLabel(key.substring(4, 10).trim { it <= ' ' })
                        xAxisColValues.add(axisValue)
                    } else {
                        val axisValue =
                            AxisValue(j.toFloat()).setLabel(key.trim { it <= ' ' })
                        xAxisColValues.add(axisValue)
                    }
                }
                pColor = entities[j].color
            }
            val line = Line(values)
            line.setColor(pColor)
            line.setShape(shape)
            line.setCubic(isCubic)
            line.setFilled(isFilled)
            line.setHasLabels(hasLabels)
            line.setHasLabelsOnlyForSelected(hasLabelForSelected)
            line.setHasLines(hasLines)
            line.setHasPoints(hasPoints)
            if (pointsHaveDifferentColor) {
                // Cycles point colours through the palette starting at its second entry, wrapping
                // with the modulo.
                line.setPointColor(ChartUtils.COLORS[(i + 1) % ChartUtils.COLORS.size])
            }
            lines.add(line)
        }

        data = LineChartData(lines)

        if (hasAxes) {
            // Uses the collected labels as explicit x-axis values, so the x axis has labels only
            // when hasLabels is true.
            val axisX =
                Axis(xAxisColValues).setTextColor(Color.BLACK).setMaxLabelChars(3)
            val axisY = Axis().setHasLines(hasLines)
            if (hasAxesNames) {
                axisX.setName("Hours")
                axisY.setName("Count")
            }
            data.axisXBottom = axisX
            data.axisYLeft = axisY
        } else {
            data.axisXBottom = null
            data.axisYLeft = null
        }
        data.setBaseValue(Float.NEGATIVE_INFINITY)

        chartView.lineChartData = data
    }

    private fun prepareDataAnimation() {
        for (line in data.lines) {
            for (value in line.values) {
                value.setTarget(
                    value.x,
                    Math.random().toFloat() * 100
                )
            }
        }
    }

    /**
     * Like setTitle, this needs onCreateView to have run first, or the lateinit view field throws.
     */
    fun resetGraph() {
        chartView.lineChartData = null
    }

    /**
     * Keeps the title field in step so a rebuilt view shows it; unlike onCreateView, this path
     * also makes the heading visible again.
     */
    fun setTitle(title: String) {
        this.title = title
        tvHeading.text = title
        tvHeading.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun generateDefaultData() {
        // Generate some random values.
        for (i in 0 until maxNumberOfLines) {
            for (j in 0 until numberOfPoints) {
                numbersTab[i][j] =
                    Math.random().toFloat() * 100
            }
        }

        val lines: MutableList<Line> =
            mutableListOf()
        for (i in 0 until numberOfLines) {
            val values: MutableList<PointValue> =
                mutableListOf()
            for (j in 0 until numberOfPoints) {
                values.add(PointValue(j.toFloat(), numbersTab[i][j]))
            }
            val line = Line(values)
            line.setColor(ChartUtils.COLORS[i])
            line.setShape(shape)
            line.setCubic(isCubic)
            line.setFilled(isFilled)
            line.setHasLabels(hasLabels)
            line.setHasLabelsOnlyForSelected(hasLabelForSelected)
            line.setHasLines(hasLines)
            line.setHasPoints(hasPoints)
            if (pointsHaveDifferentColor) {
                line.setPointColor(ChartUtils.COLORS[(i + 1) % ChartUtils.COLORS.size])
            }
            lines.add(line)
        }

        data = LineChartData(lines)

        if (hasAxes) {
            val axisX = Axis()
            val axisY = Axis().setHasLines(hasLines)
            if (hasAxesNames) {
                axisX.setName("Axis X")
                axisY.setName("Axis Y")
            }
            data.axisXBottom = axisX
            data.axisYLeft = axisY
        } else {
            data.axisXBottom = null
            data.axisYLeft = null
        }
        data.setBaseValue(Float.NEGATIVE_INFINITY)

        chartView.lineChartData = data
    }

    private inner class ValueTouchListener : LineChartOnValueSelectListener {
        override fun onValueSelected(lineIndex: Int, pointIndex: Int, value: PointValue) {
            // Without collected x-axis labels there is nothing to index, so selection is ignored.
            if (xAxisColValues.size < 1) return
            val date = String(xAxisColValues[pointIndex].labelAsChars)
            val type = when (lineIndex) {
                0 -> getString(R.string.lbl_infected_cases)
                1 -> getString(R.string.lbl_recovered)
                else -> getString(R.string.lbl_deaths)
            }

        }

        override fun onValueDeselected() {
        }
    }


}
