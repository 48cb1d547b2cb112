package dev.dortaren.runtime_profiler.client.gui;

import dev.dortaren.runtime_profiler.client.ClientConfigSync;
import dev.dortaren.runtime_profiler.config.JsonConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLIENT: Configuration screen for profiler settings.
 * Shows collector groups; loading and saving of states is currently disabled.
 */
@Environment(EnvType.CLIENT)
public class ProfilerConfigScreen extends class_437 {
	private static final Logger LOGGER = LoggerFactory.getLogger("runtime-profiler");
	
	private static final int TITLE_Y = 20;
	private static final int GROUP_START_Y = 50;
	private static final int GROUP_HEIGHT = 80;
	private static final int CHECKBOX_SPACING = 20;
	private static final int CHECKBOX_START_X = 20;
	
	private final class_437 parent;
	private final JsonConfig config;
	
	/**
	 * Rebuilt on every init call, so render never draws stale groups.
	 */
	private final List<CheckboxGroup> groups;
	private boolean configLoaded;
	
	public ProfilerConfigScreen(class_437 parent, JsonConfig config) {
		super(class_2561.method_43470("Profiler Configuration"));
		this.parent = parent;
		this.config = config;
		this.groups = new ArrayList<>();
		this.configLoaded = false;
	}
	
	@Override
	protected void method_25426() {
		super.method_25426();
		
		// Init runs again on resize; start from an empty group list
		groups.clear();
		
		int y = GROUP_START_Y;
		
		// Tick Group
		CheckboxGroup tickGroup = new CheckboxGroup("Tick", y);
		tickGroup.addCheckbox("tick", "Tick Collector");
		groups.add(tickGroup);
		// Groups are stacked 80 apart: Tick at 50, then 130, 210, 290, 370, and Resources at 450.
		y += GROUP_HEIGHT;
		
		// Entities Group
		CheckboxGroup entitiesGroup = new CheckboxGroup("Entities", y);
		entitiesGroup.addCheckbox("entity", "Entity Collector");
		entitiesGroup.addCheckbox("pathfinding", "Pathfinding Collector");
		groups.add(entitiesGroup);
		y += GROUP_HEIGHT;
		
		// Network Group
		CheckboxGroup networkGroup = new CheckboxGroup("Network", y);
		networkGroup.addCheckbox("packet", "Packet Collector");
		networkGroup.addCheckbox("networkio", "Network I/O Collector");
		groups.add(networkGroup);
		y += GROUP_HEIGHT;
		
		// Chunks Group
		CheckboxGroup chunksGroup = new CheckboxGroup("Chunks", y);
		chunksGroup.addCheckbox("chunk", "Chunk Collector");
		chunksGroup.addCheckbox("worldgen", "Worldgen Collector");
		groups.add(chunksGroup);
		y += GROUP_HEIGHT;
		
		// Scheduler Group
		CheckboxGroup schedulerGroup = new CheckboxGroup("Scheduler", y);
		schedulerGroup.addCheckbox("scheduler", "Scheduler Collector");
		schedulerGroup.addCheckbox("async", "Async Task Collector");
		schedulerGroup.addCheckbox("threadpool", "Thread Pool Collector");
		groups.add(schedulerGroup);
		y += GROUP_HEIGHT;
		
		// Resources Group
		CheckboxGroup resourcesGroup = new CheckboxGroup("Resources", y);
		resourcesGroup.addCheckbox("block", "Block Collector");
		resourcesGroup.addCheckbox("redstone", "Redstone Collector");
		resourcesGroup.addCheckbox("inventory", "Inventory Collector");
		resourcesGroup.addCheckbox("command", "Command Collector");
		resourcesGroup.addCheckbox("eventbus", "Event Bus Collector");
		resourcesGroup.addCheckbox("anomaly", "Anomaly Detector");
		groups.add(resourcesGroup);
		
		// Add checkboxes to screen
		for (CheckboxGroup group : groups) {
			// Every checkbox of every group becomes a widget of this screen.
			for (class_4286 checkbox : group.getCheckboxes()) {
				this.method_37063(checkbox);
			}
		}
		
		// Load current config states
		loadConfigStates();
		// Set only after the groups are built and the load step has run.
		configLoaded = true;
	}
	
	/**
	 * Config loading is currently disabled; only logs.
	 */
	private void loadConfigStates() {
		LOGGER.info("Config GUI disabled for 1.21 compatibility");
	}
	
	/**
	 * Config saving is currently disabled; only logs.
	 */
	private void saveConfigStates() {
		LOGGER.info("Config GUI disabled for 1.21 compatibility");
	}
	
	
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// The background is drawn first, then the headers and borders, and finally super draws the
		// widgets on top.
		this.method_25420(context, mouseX, mouseY, delta);
		
		// Title
		context.method_27534(
			this.field_22793,
			this.field_22785,
			this.field_22789 / 2,
			TITLE_Y,
			0xFFFFFF
		);
		
		// Render group headers and borders
		for (CheckboxGroup group : groups) {
			group.render(context, this.field_22793, this.field_22789);
		}
		
		// Render checkboxes (they're widgets, so they render themselves)
		super.method_25394(context, mouseX, mouseY, delta);
	}
	
	@Override
	public void method_25419() {
		// Saving happens before the screen switches back to the parent.
		saveConfigStates();
		this.field_22787.method_1507(parent);
	}
	
	/**
	 * Serializes the config and hands it to ClientConfigSync.
	 */
	private void syncConfigToServer() {
		// Serialize current config to JSON string
		String configJson = config.toJson();
		
		// The receiving method only logs, so the serialized config goes nowhere.
		ClientConfigSync.sendConfigUpdateToServer(configJson);
	}
	
	/**
	 * Helper class to manage a group of checkboxes with a header.
	 */
	@Environment(EnvType.CLIENT)
	private static class CheckboxGroup {
		private final String header;
		private final int y;
		private final List<class_4286> checkboxes;
		private final Map<class_4286, String> checkboxIds; // Map checkbox to collector ID
		
		public CheckboxGroup(String header, int y) {
			this.header = header;
			this.y = y;
			this.checkboxes = new ArrayList<>();
			this.checkboxIds = new HashMap<>();
		}
		
		public void addCheckbox(String collectorId, String label) {
			// Stacked below the header, as the border height in render assumes.
			class_4286 checkbox = class_4286.method_54787(class_2561.method_43470(label), class_310.method_1551().field_1772)
				.method_54789(CHECKBOX_START_X, y + 20 + checkboxes.size() * CHECKBOX_SPACING)
				.method_54788();
			checkboxes.add(checkbox);
			checkboxIds.put(checkbox, collectorId);
		}
		
		/**
		 * Returns the live list, not a copy, so callers see and share any later changes.
		 */
		public List<class_4286> getCheckboxes() {
			return checkboxes;
		}
		
		/**
		 * Get collector ID for a checkbox.
		 */
		public String getCollectorIdForCheckbox(class_4286 checkbox) {
			// Returns null for any checkbox that was never mapped.
			return checkboxIds.get(checkbox);
		}
		
		public void render(class_332 context, class_327 textRenderer, int screenWidth) {
			// Render header
			context.method_27535(
				textRenderer,
				class_2561.method_43470(header),
				CHECKBOX_START_X,
				y,
				0xFFFFFF
			);
			
			// Render border
			int groupHeight = 20 + (checkboxes.size() * CHECKBOX_SPACING) + 10;
			// The fill runs from x 15 to screenWidth minus 25, and from 5 above the header down to
			// y plus groupHeight.
			context.method_25294(
				CHECKBOX_START_X - 5,
				y - 5,
				screenWidth - CHECKBOX_START_X - 5,
				y + groupHeight,
				0x40000000 // Semi-transparent black
			);
		}
	}
}
