/*
 * Shows a details screen for one waterway structure chosen by UUID. onCreate reads the structure
 * UUID, the display units and a NAP water level from the launching Intent, looks the structure up
 * in the WaterwayNetwork singleton, inflates the structure_info layout and fills it. A switch on
 * the structure kind picks the kind label and calls one of the add*Rows builders, which append one
 * block per part to the data container. The opening schedule, managing body and optional contact
 * fields are filled after that. The builders share formatDistance, formatLevel and createInfoRow
 * and read the unit and water-level fields, so onCreate sets those fields first.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import app.core.DateUtil;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.core.UnitConverter.Unit;

import app.util.Cursor2;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

import waterway.Barrier;
import waterway.Bridge;
import waterway.DailySchedule;
import waterway.DayPattern;
import waterway.FixedStructure;
import waterway.Lock2;
import waterway.ManagedArea;
import waterway.OpeningSchedule;
import waterway.StructureInfo;
import waterway.TimeSlot;
import waterway.WaterLevel;
import waterway.WaterwayNetwork;

/**
 * The three fields are written once at the start of onCreate and only read afterwards, by the row
 * builders and the two formatters; waterLevelNap is the NAP water level that formatLevel's default
 * mode measures against.
 */
public class StructureInfoActivity extends Activity
{
    // Member fields.
    private float     waterLevelNap;
    /**
     * Unit for depth-style readings: end levels of fixed parts and barrier elements, the bridge
     * linked level and the three lock gate depths.
     */
    private Unit      depthUnit;
    /**
     * Unit for lengths, widths, heights and start levels, and also for the lock lift height shown
     * in the width row.
     */
    private Unit      distanceUnit;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // One Resources instance serves every localized label looked up in onCreate; the builders
        // fetch their own.
        Resources resources = getResources();

        // Get extras from the intent.
        Intent intent = getIntent();
        // The StructureUUID extra must hold a UUID string; if it is missing or malformed,
        // UUID.fromString throws and the activity does not finish creating.
        UUID nodeUUID = UUID.fromString(intent.getStringExtra("StructureUUID"));
        // Both unit extras fall back to the code of Unit.M when absent, and fromCode turns the
        // stored int back into a Unit.
        distanceUnit  = Unit.fromCode(intent.getIntExtra("UnitDistSmall", Unit.M.getCode()));
        depthUnit     = Unit.fromCode(intent.getIntExtra("UnitDepth", Unit.M.getCode()));
        // NAP water level in metres, defaulting to 1.0 when not passed; formatLevel uses it to
        // give NAP heights relative to this water level.
        waterLevelNap = intent.getFloatExtra("WaterLevelNAP", 1.0f);

        // Get the structure from the network index and the network.
        Cursor2 nodeCursor = new Cursor2();
        // findNode writes the node's position in the network into the cursor, and getObject then
        // reads the object at that index, so both calls must run in this order on the same cursor.
        WaterwayNetwork.getInstance().findNode(nodeUUID, nodeCursor);
        // The result is used below without a null check, so the UUID has to name a structure
        // present in the network.
        ManagedArea structure = WaterwayNetwork.getInstance().getObject(nodeCursor.getIndex());

        // Inflate the view and get the layout that should contain the elements.
        setContentView(LayoutIds.structure_info);
        // The per-part blocks built by the add*Rows methods are appended to this container in part
        // order.
        LinearLayout dataContainer = (LinearLayout)findViewById(ViewIds.structureDataContainer);

        // Get the structure specific data.
        String  kind          = "";
        // Only the lock branch fills this, with the formatted lift height; for every other kind it
        // stays empty and the width row stays hidden.
        String  width         = "";
        // Set from isMovable for bridges and from isBypassed for locks; when true it switches on
        // the bypass row and the properties section.
        boolean hasBypass     = false;
        // Each case casts the structure to its concrete class, picks a localized kind label and
        // appends that kind's per-part rows. Kinds without a case leave kind empty and add no
        // rows.
        switch (structure.getStructureKind())
        {
            case BARRIER:
            {
                Barrier b = (Barrier)structure;
                // A barrier type outside the three cases leaves kind empty, but the element rows
                // are still added.
                switch (b.getBarrierType())
                {
                    case FLOODGATE:
                    {
                        kind = resources.getString(ResourceIds.barrier_floodgate);
                        break;
                    }
                    case WEIR:
                    {
                        kind = resources.getString(ResourceIds.barrier_weir);
                        break;
                    }
                    case STORMSURGEBARRIER:
                    {
                        kind = resources.getString(ResourceIds.barrier_storm_surge);
                        break;
                    }
                }
                // Barrier elements are appended before the schedule and contact sections are
                // filled, but they go into their own container, so this order does not affect
                // those views.
                addBarrierRows(b, dataContainer);
                break;
            }
            case BRIDGE:
            {
                kind = resources.getString(ResourceIds.structure_bridge);
                Bridge br = (Bridge)structure;
                hasBypass = br.isMovable();
                addBridgeRows(br, dataContainer);
                break;
            }
            case FIXEDSTRUCTURE:
            {
                FixedStructure f = (FixedStructure)structure;
                // Fixed-structure types without their own case fall back to the generic
                // structure_other label.
                switch (f.getType())
                {
                    case TUNNEL:
                    {
                        kind = resources.getString(ResourceIds.structure_tunnel);
                        break;
                    }
                    case AQUEDUCT:
                    {
                        kind = resources.getString(ResourceIds.structure_aqueduct);
                        break;
                    }
                    case CABLE:
                    {
                        kind = resources.getString(ResourceIds.structure_cable);
                        break;
                    }
                    case CONVEYERBELT:
                    {
                        kind = resources.getString(ResourceIds.structure_conveyer_belt);
                        break;
                    }
                    case FORMERSTRUCTURE:
                    {
                        kind = resources.getString(ResourceIds.structure_former);
                        break;
                    }
                    case PIPELINE:
                    {
                        kind = resources.getString(ResourceIds.structure_pipeline);
                        break;
                    }
                    case POWERLINE:
                    {
                        kind = resources.getString(ResourceIds.structure_power_line);
                        break;
                    }
                    case SIPHON:
                    {
                        kind = resources.getString(ResourceIds.structure_siphon);
                        break;
                    }
                    default:
                    {
                        kind = resources.getString(ResourceIds.structure_other);
                        break;
                    }
                }
                addFixedRows(f, dataContainer);
                break;
            }
            case LOCK:
            {
                kind = resources.getString(ResourceIds.structure_lock);
                Lock2 lock = (Lock2)structure;
                // The lift height is stored in metres and is converted to the distance unit with
                // two decimals, so a converted 2.5 prints as "2.50" followed by a space and the
                // unit symbol. A height of zero or less leaves width empty, which keeps the row
                // hidden.
                if (lock.getLiftHeight() > 0)
                    width = String.format("%.2f", UnitConverter.convertFloat(lock.getLiftHeight(), UnitConverter.Unit.M, distanceUnit)) + " " + UnitConverter.symbolOf(distanceUnit);
                hasBypass = lock.isBypassed();
                addLockRows(lock, dataContainer);
                // The lock reuses the width row for its lift height, so that row's label is
                // swapped for the lift-height text.
                TextView nameLabel = (TextView)findViewById(ViewIds.widthLabel);
                nameLabel.setText(ResourceIds.lock_lift_height);
                break;
            }
            default:
            {
                break;
            }
        }

        // Show the opening schedule for bridges and locks only.
        if ((structure.getStructureKind() != StructureInfo.StructureKind.BRIDGE) && (structure.getStructureKind() != StructureInfo.StructureKind.LOCK))
        {
            // Other kinds have no opening schedule, so the whole section is taken out of the
            // layout with GONE.
            findViewById(ViewIds.scheduleSection).setVisibility(View.GONE);
        }
        else
        {
            // Bridges and locks are cast to OpeningSchedule here, so a bridge or lock object of
            // another type would throw ClassCastException.
            OpeningSchedule schedule = (OpeningSchedule)structure;
            // An empty schedule hides the section as well, so no bare header is left on screen.
            if (schedule.getDailyScheduleCount() > 0)
                addScheduleRows(schedule, (LinearLayout)findViewById(ViewIds.scheduleContainer));
            else
                findViewById(ViewIds.scheduleSection).setVisibility(View.GONE);
        }

        // Get the management text.
        String manBodyStr = "";
        // Maps the owner type to a localized managing-body name; owner types without a case fall
        // to the default and give an empty string.
        switch (structure.getOwnerType())
        {
            case UNKNOWN:
            {
                manBodyStr = resources.getString(ResourceIds.manager_unknown);
                break;
            }
            case ENERGYTRANSPORT:
            {
                manBodyStr = resources.getString(ResourceIds.manager_energy_transport);
                break;
            }
            case RECREATION:
            {
                manBodyStr = resources.getString(ResourceIds.manager_recreation);
                break;
            }
            case PRIVATE:
            {
                manBodyStr = resources.getString(ResourceIds.manager_private);
                break;
            }
            case DE_WASSERUNDSCHIFFFAHRTSAMT:
            {
                manBodyStr = resources.getString(ResourceIds.manager_de_wasser_und_schifffahrtsamt);
                break;
            }
            case MUNICIPALPORTADMINISTRATION:
            {
                manBodyStr = resources.getString(ResourceIds.manager_municipal_port_administration);
                break;
            }
            case NL_MINISTRYOFDEFENCE:
            {
                manBodyStr = resources.getString(ResourceIds.manager_nl_ministry_of_defence);
                break;
            }
            case NL_MINISTRYOFAGRICULTURE:
            {
                manBodyStr = resources.getString(ResourceIds.manager_nl_ministry_of_agriculture);
                break;
            }
            case NL_NS:
            {
                manBodyStr = resources.getString(ResourceIds.manager_nl_ns);
                break;
            }
            case NL_RIJKSWATERSTAAT:
            {
                manBodyStr = resources.getString(ResourceIds.manager_nl_rijkswaterstaat);
                break;
            }
            case NL_RVOB:
            {
                manBodyStr = resources.getString(ResourceIds.manager_nl_rvob);
                break;
            }
            case PROVINCE:
            {
                manBodyStr = resources.getString(ResourceIds.manager_province);
                break;
            }
            case NL_MUNICIPALITY:
            {
                manBodyStr = resources.getString(ResourceIds.manager_nl_municipality);
                break;
            }
            case NL_DGSM:
            {
                manBodyStr = resources.getString(ResourceIds.manager_nl_dgsm);
                break;
            }
            case PORTADMINISTRATION:
            {
                manBodyStr = resources.getString(ResourceIds.manager_port_administration);
                break;
            }
            case HOOGHEEMRAADSCHAP:
            {
                manBodyStr = resources.getString(ResourceIds.manager_hoogheemraadschap);
                break;
            }
            case FOREIGNMUNICIPALITY:
            {
                manBodyStr = resources.getString(ResourceIds.manager_foreign_municipality);
                break;
            }
            case WATERSCHAP:
            {
                manBodyStr = resources.getString(ResourceIds.manager_waterschap);
                break;
            }
            case HEEMRAADSCHAP:
            {
                manBodyStr = resources.getString(ResourceIds.manager_heemraadschap);
                break;
            }
            case PORTAUTHORITY:
            {
                manBodyStr = resources.getString(ResourceIds.manager_port_authority);
                break;
            }
            case BE_HETRIJK:
            {
                manBodyStr = resources.getString(ResourceIds.manager_be_het_rijk);
                break;
            }
            default:
            {
                manBodyStr = "";
            }
        }

        // Set the static text.
        TextView entryIDTV  = (TextView)findViewById(ViewIds.entryIdValue);
        TextView kindTV     = (TextView)findViewById(ViewIds.kindValue);
        TextView manBodyTV  = (TextView)findViewById(ViewIds.managingBodyValue);
        // The structure description fills the entry id field.
        entryIDTV.setText(structure.getDescription());
        kindTV.setText(kind);
        manBodyTV.setText(manBodyStr);
        // The bypass, width and properties rows are only ever made visible here, while the
        // optional fields further down are instead hidden when their value is empty.
        if (hasBypass == true)
            findViewById(ViewIds.bypassRow).setVisibility(View.VISIBLE);
        if (width.length() > 0)
        {
            findViewById(ViewIds.widthRow).setVisibility(View.VISIBLE);
            TextView widthTV = (TextView)findViewById(ViewIds.widthValue);
            widthTV.setText(width);
        }
        // The properties section appears when at least one of its two rows, bypass or width, has
        // content.
        if ((hasBypass == true) || (width.length() > 0))
        {
            findViewById(ViewIds.propertiesSection).setVisibility(View.VISIBLE);
        }
        // Each optional field below follows the same rule: a non-empty value is written into its
        // value view, and an empty one hides the whole row. The getters are checked with length(),
        // so each has to return a non-null string.
        if (structure.getAreaStreet().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.addressValue);
            valueTV.setText(structure.getAreaStreet());
        }
        else
        {
            findViewById(ViewIds.addressRow).setVisibility(View.GONE);
        }
        if (structure.getAreaCode().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.postalCodeValue);
            valueTV.setText(structure.getAreaCode());
        }
        else
        {
            findViewById(ViewIds.postalCodeRow).setVisibility(View.GONE);
        }
        if (structure.getCallSign().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.fairwayNumberValue);
            valueTV.setText(structure.getCallSign());
        }
        else
        {
            findViewById(ViewIds.fairwayNumberRow).setVisibility(View.GONE);
        }
        if (structure.getShortName().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.kilometerMarkValue);
            valueTV.setText(structure.getShortName());
        }
        else
        {
            findViewById(ViewIds.kilometerMarkRow).setVisibility(View.GONE);
        }
        if (structure.getContact().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.isrsCodeValue);
            valueTV.setText(structure.getContact());
        }
        else
        {
            findViewById(ViewIds.isrsCodeRow).setVisibility(View.GONE);
        }
        if (structure.getAreaCity().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.cityValue);
            valueTV.setText(structure.getAreaCity());
        }
        else
        {
            findViewById(ViewIds.cityRow).setVisibility(View.GONE);
        }
        if (structure.getFallbackName().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.countryValue);
            valueTV.setText(structure.getFallbackName());
        }
        else
        {
            findViewById(ViewIds.countryRow).setVisibility(View.GONE);
        }
        if (structure.getAreaPhone().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.phoneValue);
            valueTV.setText(structure.getAreaPhone());
        }
        else
        {
            findViewById(ViewIds.phoneRow).setVisibility(View.GONE);
        }
        if (structure.getAreaFax().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.faxValue);
            valueTV.setText(structure.getAreaFax());
        }
        else
        {
            findViewById(ViewIds.faxRow).setVisibility(View.GONE);
        }
        if (structure.getAreaEmail().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.emailValue);
            valueTV.setText(structure.getAreaEmail());
        }
        else
        {
            findViewById(ViewIds.emailRow).setVisibility(View.GONE);
        }
        if (structure.getWebsite().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.websiteValue);
            valueTV.setText(structure.getWebsite());
        }
        else
        {
            findViewById(ViewIds.websiteRow).setVisibility(View.GONE);
        }
        if (structure.getRemarks().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.vhfChannelValue);
            valueTV.setText(structure.getRemarks());
        }
        else
        {
            findViewById(ViewIds.vhfChannelRow).setVisibility(View.GONE);
        }
        if (structure.getAreaNotes().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.operatingHoursValue);
            valueTV.setText(structure.getAreaNotes());
        }
        else
        {
            findViewById(ViewIds.operatingHoursRow).setVisibility(View.GONE);
        }
        // The fairway row shows the name of the chain the structure belongs to; the chain itself
        // is dereferenced without a null check.
        if (structure.getChain().getName().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.fairwayValue);
            valueTV.setText(structure.getChain().getName());
        }
        else
        {
            findViewById(ViewIds.fairwayRow).setVisibility(View.GONE);
        }
        if (structure.getRemarks().length() > 0)
        {
            TextView valueTV = (TextView)findViewById(ViewIds.remarksValue);
            valueTV.setText(structure.getRemarks());
        }
        else
        {
            findViewById(ViewIds.remarksRow).setVisibility(View.GONE);
        }
    }

    /**
     * Left-pads a one-character number with '0' for clock display, so 7 gives "07" and 12 stays
     * "12". Values that are already two or more characters long, negatives such as -5 included,
     * come back unchanged.
     */
    private String formatTwoDigits(int iValue)
    {
        String sOutput = String.valueOf(iValue);
        if (sOutput.length() < 2)
            sOutput = '0' + sOutput;
        return sOutput;
    }

    /**
     * Builds one vertical block per bridge span holding label/value rows for the span number,
     * bridge type, height, closed and open clearance, linked level and label. A row whose
     * formatted value is empty is skipped, so a span that has only a type shows just the type row.
     */
    private void addBridgeRows(Bridge bridge, LinearLayout rowContainer)
    {
        Resources resources = getResources();

        // Add one row for each span.
        for (int i = 0; i < bridge.getSpanCount(); i++)
        {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // Set the layout parameters.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The top margin is 0 for the first block and 10dp for each later one, which spaces
            // the blocks apart without a gap above the first; the side margins are 15dp. The
            // fixed, barrier, lock and schedule builders use the same pattern.
            int tp = 0;
            if (i > 0)
                tp = GeoUtils.dpToPx(10);
            params.setMargins(GeoUtils.dpToPx(15), tp, GeoUtils.dpToPx(15), 0);
            row.setLayoutParams(params);

            Bridge.Span span = bridge.getSpan(i);
            // Additional span info.
            if (bridge.getSpanCount() > 1)
            {
                // Shown only on multi-span bridges, as the span's own index over the span count,
                // for example "2 / 3".
                String leveltext = String.valueOf(span.getIndex()) + " / " + String.valueOf(bridge.getSpanCount());
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_part_number), leveltext);
                row.addView(horRow);
            }
            String value = "";
            // Maps the span type to its localized name; types without a case fall back to
            // other_bridge.
            switch (span.getType())
            {
                case BASCULEBRIDGE:
                    value = resources.getString(ResourceIds.bascule_bridge);
                    break;
                case DOUBLEBASCULEBRIDGE:
                    value = resources.getString(ResourceIds.double_bascule_bridge);
                    break;
                case SWINGBRIDGE:
                    value = resources.getString(ResourceIds.swing_bridge);
                    break;
                case DOUBLESWINGBRIDGE:
                    value = resources.getString(ResourceIds.double_swing_bridge);
                    break;
                case DRAWBRIDGE:
                    value = resources.getString(ResourceIds.draw_bridge);
                    break;
                case DOUBLEDRAWBRIDGE:
                    value = resources.getString(ResourceIds.double_draw_bridge);
                    break;
                case ROLLINGBASCULEBRIDGE:
                    value = resources.getString(ResourceIds.rolling_bascule_bridge);
                    break;
                case DOUBLEROLLINGBASCULEBRIDGE:
                    value = resources.getString(ResourceIds.double_rolling_bascule_bridge);
                    break;
                case LIFTBRIDGE:
                    value = resources.getString(ResourceIds.lift_bridge);
                    break;
                case PONTOONBRIDGE:
                    value = resources.getString(ResourceIds.pontoon_bridge);
                    break;
                case PONTOONSWINGBRIDGE:
                    value = resources.getString(ResourceIds.pontoon_swing_bridge);
                    break;
                case RETRACTABLEBRIDGE:
                    value = resources.getString(ResourceIds.retractable_bridge);
                    break;
                case TRAPDOORBRIDGE:
                    value = resources.getString(ResourceIds.trapdoor_bridge);
                    break;
                case FIXEDSPAN:
                    value = resources.getString(ResourceIds.fixed_span);
                    break;
                case STRAUSSBASCULEBRIDGE:
                    value = resources.getString(ResourceIds.strauss_bascule_bridge);
                    break;
                default:
                {
                    value = resources.getString(ResourceIds.other_bridge);
                    break;
                }
            }
            LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.bridge_type), value);
            row.addView(horRow);

            // Height field.
            String leveltext = formatDistance(span.getHeight(), distanceUnit);
            // The span height goes through formatDistance, so a zero or 1.e37f height drops this
            // row.
            if (leveltext.length() > 0)
            {
                horRow = createInfoRow(resources.getString(ResourceIds.structure_width), leveltext);
                row.addView(horRow);
            }
            // A fixed span has no open position, so its start level is labelled as plain clearance
            // height and its end level is skipped below.
            String lableText = resources.getString(ResourceIds.clearance_height_closed);
            if (span.getType() == Bridge.SpanType.FIXEDSPAN)
                lableText = resources.getString(ResourceIds.clearance_height);
            // Start level.
            leveltext = formatLevel(span.getStart(), distanceUnit, waterLevelNap);
            // The start level uses the distance unit and the chosen label; an empty result means
            // the level was unset or its NAP mode was not handled.
            if (leveltext.length() > 0)
            {
                horRow = createInfoRow(lableText, leveltext);
                row.addView(horRow);
            }
            if (span.getType() != Bridge.SpanType.FIXEDSPAN)
            {
                // End level.
                leveltext = formatLevel(span.getEnd(), distanceUnit, waterLevelNap);
                if (leveltext.length() > 0)
                {
                    horRow = createInfoRow(resources.getString(ResourceIds.clearance_height_open), leveltext);
                    row.addView(horRow);
                }
            }
            // Linked Level
            leveltext = formatLevel(span.getLinked(), depthUnit, waterLevelNap);
            // The linked level is formatted in the depth unit and shown under the depth caption.
            if (leveltext.length() > 0)
            {
                horRow = createInfoRow(resources.getString(ResourceIds.structure_depth), leveltext);
                row.addView(horRow);
            }

            // Label.
            String label = span.getLabel();
            if (label.length() > 0)
            {
                horRow = createInfoRow(resources.getString(ResourceIds.structure_remark), label);
                row.addView(horRow);
            }
            // Each span block is appended only after all of its rows are built, so spans appear in
            // getSpan order.
            rowContainer.addView(row);
        }
    }

    /**
     * Uses the same block layout as the bridge builder, one block per part of a fixed structure: a
     * part number when there are several parts, then width, start level as clearance height in the
     * distance unit, end level as depth in the depth unit, and label.
     */
    private void addFixedRows(FixedStructure fstr, LinearLayout rowContainer)
    {
        Resources resources = getResources();

        // Add one row for each part.
        for (int i = 0; i < fstr.getPartCount(); i++)
        {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // Set the layout parameters.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int tp = 0;
            if (i > 0)
                tp = GeoUtils.dpToPx(10);
            params.setMargins(GeoUtils.dpToPx(15), tp, GeoUtils.dpToPx(15), 0);
            row.setLayoutParams(params);

            FixedStructure.Part part = fstr.getPart(i);
            // Part info.
            if (fstr.getPartCount() > 1)
            {
                // Shows the part's own position over the part count, for example "1 / 2".
                String leveltext = String.valueOf(part.getPosition()) + " / " + String.valueOf(fstr.getPartCount());
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_part_number), leveltext);
                row.addView(horRow);
            }

            // Width field.
            String leveltext = formatDistance(part.getWidth(), distanceUnit);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_width), leveltext);
                row.addView(horRow);
            }
            // Start level.
            leveltext = formatLevel(part.getStartLevel(), distanceUnit, waterLevelNap);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.clearance_height), leveltext);
                row.addView(horRow);
            }
            // End level.
            leveltext = formatLevel(part.getEndLevel(), depthUnit, waterLevelNap);
            // The end level is formatted in the depth unit, while the start level above uses the
            // distance unit.
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_depth), leveltext);
                row.addView(horRow);
            }
            // Label.
            String label = part.getLabel();
            if (label.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_remark), label);
                row.addView(horRow);
            }
            rowContainer.addView(row);
        }
    }

    /**
     * Builds a horizontal label/value pair. The label TextView has a fixed width of 150dp so that
     * values in stacked rows line up in one column, and the value wraps its content. Both use the
     * Holo medium text appearance, and the row is returned unattached for the caller to add to its
     * block.
     */
    private LinearLayout createInfoRow(String label, String value)
    {
        LinearLayout horRow = new LinearLayout(this);
        horRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        horRow.setLayoutParams(params);
        TextView txt = new TextView(this);
        txt.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
        txt.setLayoutParams(new LayoutParams(GeoUtils.dpToPx(150), LayoutParams.WRAP_CONTENT));
        txt.setText(label);
        horRow.addView(txt);
        txt = new TextView(this);
        txt.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
        txt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        txt.setText(value);
        horRow.addView(txt);
        return horRow;
    }

    /**
     * Converts a metre value to the output unit, rounds it to two decimals and appends a space and
     * the unit symbol, so a converted 12.5 prints as "12.50". Both 1.e37f and exactly zero return
     * an empty string, which every caller takes as a sign to leave the row out. %.2f follows the
     * default locale, so the decimal separator can be a comma.
     */
    private String formatDistance(float distance, Unit outputUnit)
    {
        String text = "";
        if ((distance != 1.e37f) && (distance != .0f))
        {
            text = String.format("%.2f", UnitConverter.convertFloat(distance, UnitConverter.Unit.M, outputUnit)) + " " + UnitConverter.symbolOf(outputUnit);
        }
        return text;
    }

    /**
     * Formats a WaterLevel as text, or returns an empty string when its level equals 1.e37f. A
     * non-NAP type gives one line: the converted level with the localized reference name in
     * brackets. A NAP type gives two lines whose figures depend on napMode, and a napMode outside
     * the three handled cases leaves the text empty, so the caller drops the row.
     */
    private String formatLevel(WaterLevel level, Unit outputUnit, float napLevel)
    {
        String text = "";
        Resources resources = getResources();
        if (level.level != 1.e37f)
        {
            String levelText = "";
            // levelText is only used by the non-NAP branch; the NAP branch writes its own "(NAP)"
            // marker.
            switch (level.levelType)
            {
                case BOEZEMLEVEL:
                {
                    levelText = resources.getString(ResourceIds.level_boezem);
                    break;
                }
                case CANALLEVEL:
                {
                    levelText = resources.getString(ResourceIds.level_canal);
                    break;
                }
                case HSWLEVEL:
                {
                    levelText = resources.getString(ResourceIds.level_hsw);
                    break;
                }
                case LAKELEVEL:
                {
                    levelText = resources.getString(ResourceIds.level_lake);
                    break;
                }
                case MEANWATERLEVEL:
                {
                    levelText = resources.getString(ResourceIds.level_mean_water);
                    break;
                }
                case NAP:
                {
                    levelText = resources.getString(ResourceIds.level_nap);
                    break;
                }
                case POLDERLEVEL:
                {
                    levelText = resources.getString(ResourceIds.level_polder);
                    break;
                }
                case WEIRLEVEL:
                {
                    levelText = resources.getString(ResourceIds.level_weir);
                    break;
                }
                default:
                {
                    levelText = resources.getString(ResourceIds.level_other);
                    break;
                }
            }
            if (level.levelType == WaterLevel.LevelType.NAP)
            {
                switch (level.napMode)
                {
                    // Default mode puts the level above NAP on the first line and the height
                    // relative to the napLevel argument on the second. For level 5.0 and napLevel
                    // 1.0, the second figure is converted from 4.0 and the bracket shows the
                    // converted 1.0 as the water level.
                    case NAPDEFAULT:
                    {
                        text += String.format("%.2f", UnitConverter.convertFloat(level.level, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) + " (NAP)\n" +
                                String.format("%.2f", UnitConverter.convertFloat(level.level - napLevel, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) +
                                " (" + resources.getString(ResourceIds.level_water_at) + " NAP " +
                                String.format("%.2f", UnitConverter.convertFloat(napLevel, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) + ")";
                        break;
                    }
                    // Clearance mode prints the clearance as the second figure and gives the water
                    // level as level minus clearance. For level 6.0 and clearance 5.2, the bracket
                    // shows the converted 0.8.
                    case CLEARANCE:
                    {
                        text += String.format("%.2f", UnitConverter.convertFloat(level.level, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) + " (NAP)\n" +
                                String.format("%.2f", UnitConverter.convertFloat(level.clearance, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) +
                                " (" + resources.getString(ResourceIds.level_water_at) + " NAP " +
                                String.format("%.2f", UnitConverter.convertFloat(level.level - level.clearance, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) + ")";
                        break;
                    }
                    // This mode swaps the two roles: the second figure is level minus clearance,
                    // and the clearance value itself is printed as the water level. For level 6.0
                    // and clearance 0.8, the figures come from 5.2 and 0.8.
                    case NAPWATERLEVEL:
                    {
                        text += String.format("%.2f", UnitConverter.convertFloat(level.level, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) + " (NAP)\n" +
                                String.format("%.2f", UnitConverter.convertFloat(level.level - level.clearance, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) +
                                " (" + resources.getString(ResourceIds.level_water_at) + " NAP " +
                                String.format("%.2f", UnitConverter.convertFloat(level.clearance, UnitConverter.Unit.M, outputUnit)) +
                                " " + UnitConverter.symbolOf(outputUnit) + ")";
                        break;
                    }
                }
            }
            else
            {
                // Non-NAP reference gives a single line. For example, a converted 2.3 of type
                // CANALLEVEL prints "2.30", the unit symbol and the canal-level name in brackets.
                text = String.format("%.2f", UnitConverter.convertFloat(level.level, UnitConverter.Unit.M, outputUnit)) +
                        " " + UnitConverter.symbolOf(outputUnit) +
                        " (" + levelText + ")";
            }
        }
        return text;
    }

    /**
     * One block per barrier element, in the same layout as the other builders: an element number
     * when there are several elements, then width, start level as clearance height, end level as
     * depth, and the element name as the remark.
     */
    private void addBarrierRows(Barrier barr, LinearLayout rowContainer)
    {
        Resources resources = getResources();

        // Add one row for each element.
        for (int i = 0; i < barr.getElementCount(); i++)
        {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // Set the layout parameters.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int tp = 0;
            if (i > 0)
                tp = GeoUtils.dpToPx(10);
            params.setMargins(GeoUtils.dpToPx(15), tp, GeoUtils.dpToPx(15), 0);
            row.setLayoutParams(params);

            Barrier.Element elem = barr.getElement(i);
            // Element info.
            if (barr.getElementCount() > 1)
            {
                // Shows the element id over the element count, only for barriers with more than
                // one element.
                String leveltext = String.valueOf(elem.getId()) + " / " + String.valueOf(barr.getElementCount());
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_part_number), leveltext);
                row.addView(horRow);
            }
            // Width field.
            String leveltext = formatDistance(elem.getWidth(), distanceUnit);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_width), leveltext);
                row.addView(horRow);
            }
            // Start level.
            leveltext = formatLevel(elem.getStart(), distanceUnit, waterLevelNap);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.clearance_height), leveltext);
                row.addView(horRow);
            }
            // End level.
            leveltext = formatLevel(elem.getEnd(), depthUnit, waterLevelNap);
            // The end level is formatted in the depth unit, unlike the start level above it.
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_depth), leveltext);
                row.addView(horRow);
            }
            // Label.
            String label = elem.getName();
            if (label.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_remark), label);
                row.addView(horRow);
            }
           rowContainer.addView(row);
        }
    }

    /**
     * One block per lock chamber, listing the name, description, four length and width fields,
     * minimum level, gate-frame clearance and three gate depths. It ends with either level and
     * maximum level for gated chambers or a single water level for the others. Every field is
     * optional and drops out when it formats to an empty string.
     */
    private void addLockRows(Lock2 lock, LinearLayout rowContainer)
    {
        Resources resources = getResources();

        // Add one row for each chamber.
        for (int i = 0; i < lock.getChamberCount(); i++)
        {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // Set the layout parameters.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int tp = 0;
            if (i > 0)
                tp = GeoUtils.dpToPx(10);
            params.setMargins(GeoUtils.dpToPx(15), tp, GeoUtils.dpToPx(15), 0);
            row.setLayoutParams(params);

            Lock2.Chamber chamb = lock.getChamber(i);
            // Chamber info.
            if (lock.getChamberCount() > 1)
            {
                // Shows the chamber index over the chamber count, only for locks with more than
                // one chamber.
                String leveltext = String.valueOf(chamb.getIndex()) + " / " + String.valueOf(lock.getChamberCount());
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_part_number), leveltext);
                row.addView(horRow);
            }
            // Alias.
            if (chamb.getLabel().length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_name), chamb.getLabel());
                row.addView(horRow);
            }
            // Description.
            if (chamb.getDescription().length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_remark), chamb.getDescription());
                row.addView(horRow);
            }
            // X start.
            String leveltext = formatDistance(chamb.getXStart(), distanceUnit);
            // The X and Y start and end values are plain distances in the distance unit, each
            // shown under its own length or width caption.
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_length) + " 1:", leveltext);
                row.addView(horRow);
            }
            // y start.
            leveltext = formatDistance(chamb.getYStart(), distanceUnit);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_length) + " 2:", leveltext);
                row.addView(horRow);
            }
            // X end.
            leveltext = formatDistance(chamb.getXEnd(), distanceUnit);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_usable_length), leveltext);
                row.addView(horRow);
            }
            // Y end.
            leveltext = formatDistance(chamb.getYEnd(), distanceUnit);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.structure_width), leveltext);
                row.addView(horRow);
            }
            // Min level.
            leveltext = formatDistance(chamb.getMinLevel(), distanceUnit);
            // The minimum level goes through formatDistance rather than formatLevel, so a zero
            // value is hidden just like a missing one.
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_min_level), leveltext);
                row.addView(horRow);
            }
            // Gate frame.
            leveltext = formatLevel(chamb.getGateFrame(), distanceUnit, waterLevelNap);
            // The gate frame is a WaterLevel shown in the distance unit; the three gate depths
            // that follow use the depth unit.
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.clearance_height), leveltext);
                row.addView(horRow);
            }
            // Side gate.
            leveltext = formatLevel(chamb.getSideGate(), depthUnit, waterLevelNap);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.side_gate_depth), leveltext);
                row.addView(horRow);
            }
            // Upper gate.
            leveltext = formatLevel(chamb.getUpperGate(), depthUnit, waterLevelNap);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.upper_gate_depth), leveltext);
                row.addView(horRow);
            }
            // Lower gate.
            leveltext = formatLevel(chamb.getLowerGate(), depthUnit, waterLevelNap);
            if (leveltext.length() > 0)
            {
                LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.lower_gate_depth), leveltext);
                row.addView(horRow);
            }
            // Gated chambers show the level and the maximum level; ungated ones show the same
            // getLevel value under the water-level caption instead.
            if (chamb.isGated() == true)
            {
                // Level.
                leveltext = formatDistance(chamb.getLevel(), distanceUnit);
                if (leveltext.length() > 0)
                {
                    LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_level), leveltext);
                    row.addView(horRow);
                }
                // Max level.
                leveltext = formatDistance(chamb.getMaxLevel(), distanceUnit);
                if (leveltext.length() > 0)
                {
                    LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_max_level), leveltext);
                    row.addView(horRow);
                }
            }
            else
            {
                // Water level.
                leveltext = formatDistance(chamb.getLevel(), distanceUnit);
                if (leveltext.length() > 0)
                {
                    LinearLayout horRow = createInfoRow(resources.getString(ResourceIds.chamber_water_level), leveltext);
                    row.addView(horRow);
                }
            }
            rowContainer.addView(row);
        }
    }

    /**
     * One block per daily schedule: a bold date-range header, an optional name, then for each day
     * pattern a bold weekday header followed by one line per time slot, and finally a closed line
     * for the weekdays that no pattern covers.
     */
    private void addScheduleRows(OpeningSchedule schedule, LinearLayout rowContainer)
    {
        Resources resources = getResources();

        // Add one row for each daily schedule.
        for (int i = 0; i < schedule.getDailyScheduleCount(); i++)
        {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // Set the layout parameters.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int tp = 0;
            if (i > 0)
                tp = GeoUtils.dpToPx(10);
            params.setMargins(GeoUtils.dpToPx(15), tp, GeoUtils.dpToPx(15), 0);
            row.setLayoutParams(params);

            DailySchedule daily = schedule.getDailySchedule(i);
            byte startDay = daily.getPeriod().start.day;
            byte startMonth = daily.getPeriod().start.month;
            byte endDay = daily.getPeriod().end.day;
            byte endMonth = daily.getPeriod().end.month;

            TextView txt = new TextView(this);
            txt.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
            txt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
           // Months are passed to monthName minus one, so a stored month 3 is looked up as index
           // 2. The header reads: start day, month name, the localized range word, end day, month
           // name.
           txt.setText(String.valueOf(startDay) + " " + DateUtil.monthName(startMonth - 1) + " " + resources.getString(ResourceIds.date_range_to) + " " +
                               String.valueOf(endDay) + " " + DateUtil.monthName(endMonth - 1));
            row.addView(txt);
            // The name line is the only one created without the Holo medium appearance, so it uses
            // the default text style.
            if (daily.getName().length() > 0)
            {
                txt = new TextView(this);
                txt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                txt.setText(daily.getName());
                row.addView(txt);
            }
            // Add 1 row for every weekday pattern.
            byte restWeekdays = 0x7F;
            // Each pattern clears its weekday bits from restWeekdays, so the bits left after this
            // loop are the days that no pattern covers.
            for (int j = 0; j < daily.getRuleCount(); j++)
            {
                DayPattern pattern = daily.getRule(j);
                byte weekdays = pattern.getWeekdays();
                // The compound assignment narrows back to byte. Because restWeekdays starts inside
                // the low seven bits, clearing bits keeps it between 0 and 127.
                restWeekdays &= ~weekdays;
                // firstTime makes the weekday header appear once per pattern, above its first
                // slot. A pattern with no slots adds no lines but still counts as covering its
                // days.
                boolean firstTime = true;
                // And for every time slot on a row.
                for (int k = 0; k < pattern.getRuleCount(); k++)
                {
                    TimeSlot slot = pattern.getRule(k);
                    // Each time bound keeps the hour in its high byte and the minute in its low
                    // byte; a high byte of 8 and a low byte of 30 print as "08:30".
                    byte startHour = slot.getTimeRange().low.highByte;
                    byte startMinute = slot.getTimeRange().low.lowByte;
                    byte endHour = slot.getTimeRange().high.highByte;
                    byte endMinute = slot.getTimeRange().high.lowByte;
                    if (firstTime == true)
                    {
                        firstTime = false;
                        txt = new TextView(this);
                        txt.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
                        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
                        String weekdaysText = DateUtil.describeDays(weekdays, DateUtil.Weekday.MONDAY, resources.getString(ResourceIds.weekdays_separator), resources.getString(ResourceIds.weekdays_last_separator));
                        txt.setText(weekdaysText);
                        row.addView(txt);
                    }
                    String flagText = "";
                    String levelText = formatTwoDigits(startHour) + ":" + formatTwoDigits(startMinute) + " - " +
                                       formatTwoDigits(endHour) + ":" + formatTwoDigits(endMinute);
                    // Only mention the flags when not both are set.
                    if ((slot.getFlags() & 3) != 3)
                    {
                        // With only bit 1 set, the floodlighted text is appended, and with only
                        // bit 2 set, the convoy text. For example, flags 1 gives "08:30 - 17:00"
                        // plus the floodlighted word, while flags 0 or 3 add nothing.
                        if ((slot.getFlags() & 1) == 1)
                            flagText += " " + resources.getString(ResourceIds.time_slot_floodlighted);
                        if ((slot.getFlags() & 2) == 2)
                            flagText += " " + resources.getString(ResourceIds.time_slot_convoy);
                    }
                    levelText += flagText;
                    txt = new TextView(this);
                    txt.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
                    txt.setText(levelText);
                    row.addView(txt);
                }
            }
            // Only the seven weekday bits start set, so the "closed" line is shown when at least
            // one weekday is not covered by any pattern.
            if ((restWeekdays > 0) && (restWeekdays < 128))
            {
                // For example, if the patterns together set 0x1F, restWeekdays ends as 0x60, and
                // describeDays lists those two days followed by the closed text.
                txt = new TextView(this);
                txt.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
                String topicText = DateUtil.describeDays(restWeekdays, DateUtil.Weekday.MONDAY, resources.getString(ResourceIds.weekdays_separator), resources.getString(ResourceIds.weekdays_last_separator)) +
                                                              resources.getString(ResourceIds.schedule_closed);
                txt.setText(topicText);
                row.addView(txt);
            }
            // The finished block goes into the schedule container that onCreate passed in, one
            // block per daily schedule in getDailySchedule order.
            rowContainer.addView(row);
        }
    }
}
