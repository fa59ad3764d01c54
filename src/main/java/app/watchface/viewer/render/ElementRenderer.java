/*
 * Turns a map of scene names to JSON texts into one scene tree. Each scene, taken in sorted name
 * order, gets its own Renderer, whose layer joins a shared root Layer. The scene's "nodes" array
 * is then built recursively into group, image and text nodes. A node's children become shape or
 * drawable parts that report to the node, or further nodes. Text nodes get a layout and a tree of
 * text elements. Each "animation" object becomes an Animation kept in the shared SceneRuntime, and
 * its progress overwrites the node's rotation.
 */
package app.watchface.viewer.render;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.watchface.RenderContext;
import app.watchface.viewer.scene.runtime.SceneRuntime;
import watch.scene.Layer;
import watch.scene.MatrixNode;
import watch.scene.Node;
import watch.scene.NotifyingNode;
import watch.scene.Parent;
import watch.scene.PartImageNode;
import watch.scene.Renderer;
import watch.scene.SceneElement;
import watch.scene.TextNode;
import watch.scene.animation.Animation;
import watch.scene.animation.AnimationListenerAdapter;
import watch.scene.animation.RotationAnimation;
import watch.scene.builder.NodeBuilder;
import watch.scene.builder.Property;
import watch.scene.image.DrawableSource;
import watch.scene.part.CanvasPart;
import watch.text.element.EffectRun;
import watch.text.element.FlaggedTextElement;
import watch.text.element.TextElement;
import watch.text.element.UpperCaseTextElement;
import watch.text.element.effect.OffsetShadowEffect;
import watch.text.element.effect.PaintEffect;
import watch.text.element.effect.ShadowEffect;
import watch.text.element.effect.StrokeEffect;
import watch.text.render.PathTextRenderer;
import watch.text.render.TextRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the scene from the document's scene files: one Renderer and layer per file, in file name
 * order, all under one root.
 */
public class ElementRenderer {
  /**
   * Holds the root layer; every scene's layer is added as one of its children.
   */
  public static class SceneTree {
    public final Layer root = new Layer();
  }

  public final RenderContext context;
  public final List<Renderer> renderers = new ArrayList<>();
  public final SceneTree sceneTree = new SceneTree();
  public final SceneRuntime runtime = new SceneRuntime();

  /**
   * Width and height size both the root bounds and every Renderer. A scene whose JSON fails to
   * parse keeps its layer in the tree, with whatever nodes were built before the failure.
   */
  public ElementRenderer(RenderContext context, Map<String, String> scenes, int width, int height) {
    this.context = context;
    context.sceneRuntime = runtime;
    sceneTree.root.renderContext = context;
    sceneTree.root.setBounds(0, 0, width, height);
    // The TreeMap copy orders scenes by String key without touching the caller's map, e.g. keys
    // "b" and "a" build layer "a" first.
    for (Map.Entry<String, String> scene : new TreeMap<>(scenes).entrySet()) {
      Renderer renderer = new Renderer(width, height);
      Layer layer = renderer.getLayer();
      layer.name = scene.getKey();
      layer.renderContext = context;
      // With the root as template, Node.parentMatrix reads the root's matrix, so each layer draws
      // under the root's transform.
      layer.template = sceneTree.root;
      sceneTree.root.addChild(layer);
      renderers.add(renderer);
      try {
        JSONArray nodes = new JSONObject(scene.getValue()).getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
          buildNode(layer, nodes.getJSONObject(i));
        }
      } catch (JSONException e) {
        // A bad scene is logged and the loop goes on with the next one.
        Log.w("Watch:ElementRenderer", "bad scene " + scene.getKey() + ": " + e);
      }
    }
  }

  // Adds the child and links it to the element that takes its change reports.
  public static void attach(SceneElement parent, NotifyingNode child, Parent owner) {
    // Parent and owner differ for nested text elements: the element joins its enclosing element's
    // children but reports changes straight to the owning TextNode.
    parent.addChild(child);
    child.parent = owner;
  }

  /**
   * Returns the new node, already added to parent, or null for an unknown type; a missing "type"
   * or a malformed child throws JSONException.
   */
  public Node buildNode(SceneElement parent, JSONObject json) throws JSONException {
    String type = json.getString("type");
    Node node;
    if (type.equals("group")) {
      node = new MatrixNode(parent);
    } else if (type.equals("image")) {
      node = new PartImageNode(parent);
    } else if (type.equals("text")) {
      node = new TextNode(parent);
    } else {
      Log.w("Watch:ElementRenderer", "unknown node type " + type);
      // Nothing is added for an unknown type, so its children and animation are skipped too.
      return null;
    }
    node.name = json.optString("name");
    int x = json.optInt("x");
    int y = json.optInt("y");
    // Missing keys read as 0, e.g. x=10, y=20, width=50, height=30 gives bounds (10, 20, 60, 50).
    node.setBounds(x, y, x + json.optInt("width"), y + json.optInt("height"));
    node.rotation = (float) json.optDouble("rotation", 0);
    node.opacity = (float) json.optDouble("opacity", 1);
    node.visible = json.optBoolean("visible", true);
    // When "cached" is absent, the node keeps its own default.
    node.cached = json.optBoolean("cached", node.cached);
    // With no action, handleTouch ignores taps on this node.
    node.action = json.optString("action", null);
    node.renderContext = context;
    parent.addChild(node);

    if (node instanceof TextNode) {
      buildText((TextNode) node, json);
    }
    JSONArray children = json.optJSONArray("children");
    // A missing "children" array leaves children null, so the loop runs zero times.
    for (int i = 0; children != null && i < children.length(); i++) {
      JSONObject child = children.getJSONObject(i);
      String childType = child.getString("type");
      // Shape and drawable children are parts, not nodes: the node draws them and gets their
      // change reports through the Parent cast.
      if (childType.equals("shape")) {
        // Defaults are opaque white, FILL and width 1; style and shape names must match the enum
        // constants exactly, e.g. "STROKE".
        Property property = new Property(
            Color.parseColor(child.optString("color", "#FFFFFFFF")),
            Paint.Style.valueOf(child.optString("style", "FILL")),
            (float) child.optDouble("strokeWidth", 1));
        CanvasPart.Shape shape = CanvasPart.Shape.valueOf(child.optString("shape", "RECT"));
        attach(node, new NodeBuilder(node, shape, property), (Parent) node);
      } else if (childType.equals("drawable")) {
        // "src" is required here; the image is fetched from the resource cache only when the
        // source is first asked for its drawable.
        DrawableSource source = new DrawableSource(node, child.getString("src"), context.resourceCache);
        attach(node, source, (Parent) node);
      } else {
        // Any other type is built as a nested node under this one.
        buildNode(node, child);
      }
    }
    JSONObject animation = json.optJSONObject("animation");
    if (animation != null) {
      // The animation only runs once SceneRuntime.start is called.
      runtime.entries.add(buildAnimation(node, animation));
    }
    return node;
  }

  /**
   * Defaults are size 24, opaque white and CENTER alignment.
   */
  public void buildText(TextNode node, JSONObject json) throws JSONException {
    node.textStyle.setTextSize((float) json.optDouble("size", 24));
    node.textStyle.setColor(Color.parseColor(json.optString("color", "#FFFFFFFF")));
    String font = json.optString("font", null);
    // Without a font loader, or when getFont finds no such font, bitmapFont stays null and the
    // text draws with the paint.
    if (font != null && context.fontLoader != null) {
      node.textStyle.bitmapFont = context.fontLoader.getFont(font);
    }
    Paint.Align align = Paint.Align.valueOf(json.optString("align", "CENTER"));
    boolean wrap = json.optBoolean("wrap", false);
    JSONObject arc = json.optJSONObject("arc");
    // Missing centerX or centerY read as 0, but a missing start, end or radius reads as NaN,
    // because optDouble without a default returns NaN.
    if (arc != null) {
      node.layout = new PathTextRenderer(
          align,
          wrap,
          Path.Direction.valueOf(arc.optString("direction", "CW")),
          arc.optInt("centerX"),
          arc.optInt("centerY"),
          (float) arc.optDouble("start"),
          (float) arc.optDouble("end"),
          (float) arc.optDouble("radius"));
    } else {
      // Without an arc, text is laid out in lines, with maxLines defaulting to 1.
      node.layout = new TextRenderer(align, wrap, json.optInt("maxLines", 1));
    }
    // The node listens to its own layout, so layout changes reach it.
    node.layout.listener = node;
    // Top-level elements hang from the node itself, which is both their parent and their owner.
    buildTextElements(node, node, json.optJSONArray("elements"));
    // lays the text out for the first draw
    node.markDirty(null);
  }

  /**
   * Recursive: each entry's own "elements" array becomes children of that element, all reporting
   * to the same owner.
   */
  public void buildTextElements(SceneElement parent, TextNode owner, JSONArray elements)
      throws JSONException {
    for (int i = 0; elements != null && i < elements.length(); i++) {
      JSONObject json = elements.getJSONObject(i);
      // "underline" gives a FlaggedTextElement; any other or missing type gives an
      // UpperCaseTextElement.
      TextElement element = json.optString("type").equals("underline")
          ? new FlaggedTextElement(parent)
          : new UpperCaseTextElement(parent);
      element.name = json.optString("name");
      String text = json.optString("text", null);
      JSONArray effects = json.optJSONArray("effects");
      // Effects apply only when text is present; effects without text fall through to
      // setText(null).
      if (effects != null && text != null) {
        element.span = new EffectRun(text, buildEffects(effects));
      } else {
        element.setText(text);
      }
      element.resources = context.resourceCache;
      // The element is attached before its nested elements are built under it.
      attach(parent, element, owner);
      buildTextElements(element, owner, json.optJSONArray("elements"));
      // The locale listener is registered only after the element's whole subtree exists.
      element.registerLocaleListener(context.dataManager);
    }
  }

  /**
   * The colour defaults to opaque black; unknown types are logged and skipped, so the list can be
   * shorter than the array.
   */
  public static List<PaintEffect> buildEffects(JSONArray effects) throws JSONException {
    List<PaintEffect> result = new ArrayList<>();
    for (int i = 0; i < effects.length(); i++) {
      JSONObject json = effects.getJSONObject(i);
      int color = Color.parseColor(json.optString("color", "#FF000000"));
      switch (json.getString("type")) {
        case "stroke":
          result.add(new StrokeEffect(color, (float) json.optDouble("width", 1)));
          break;
        case "shadow":
          result.add(new ShadowEffect(color, (float) json.optDouble("radius", 1)));
          break;
        case "offsetShadow":
          // A missing dx or dy becomes NaN, while radius defaults to 1.
          result.add(new OffsetShadowEffect(color, (float) json.optDouble("dx"),
              (float) json.optDouble("dy"), (float) json.optDouble("radius", 1)));
          break;
        default:
          Log.w("Watch:ElementRenderer", "unknown effect " + json.getString("type"));
      }
    }
    return result;
  }

  // The animation turns its node: its progress is the node's rotation in degrees.
  public Animation buildAnimation(Node node, JSONObject json) {
    Animation animation;
    // Speed defaults to 15 and is passed to either kind of animation.
    int speed = json.optInt("speed", 15);
    // "rotation" runs with direction CLOCKWISE by default; any other type gets duration 1, LINEAR,
    // repeat 0 and direction NONE by default.
    if (json.optString("type").equals("rotation")) {
      animation = new RotationAnimation(
          runtime.frameTimer, json.optString("direction", "CLOCKWISE"), speed);
    } else {
      animation = new Animation(
          runtime.frameTimer,
          (float) json.optDouble("duration", 1),
          Animation.createInterpolator(
              json.optString("interpolator", "LINEAR"), json.optString("bezier", null)),
          json.optInt("repeat", 0),
          json.optString("direction", "NONE"),
          speed);
      // From and to both default to 0.
      animation.setRange((float) json.optDouble("from", 0), (float) json.optDouble("to", 0));
    }
    animation.listeners.add(new AnimationListenerAdapter() {
      @Override
      public void onProgress(Animation animation) {
        // Each progress step replaces the rotation read from JSON, and requestRedraw marks the
        // node dirty and tells the viewer's listener.
        node.rotation = animation.progress;
        node.requestRedraw();
      }
    });
    return animation;
  }
}
