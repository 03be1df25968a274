/*
 * Checks naming, navigation and serialization. ordsResolveInStation starts a station with a folder
 * a, a child with the escaped name "b c" and a BTestGateway. It resolves slot and handle ords,
 * walks the nav tree from the root through the local host and the station space, and checks that
 * the gateway's space is its nav child until shutdown clears it. The remaining tests need no
 * station. They round-trip a component tree through the bog encoder and decoder, a weather
 * report's frozen struct values, simples in string and binary form, and a tree through
 * ValueByteBuffer. Finally, an XML document is parsed, written to a file under the user home, and
 * parsed back.
 */
package javax.baja.naming;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.space.Mark;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BEnumSet;
import javax.baja.util.BFolder;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.weather.BCurrentConditions;
import javax.baja.weather.BWeatherReport;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.space.BGateway;
import com.tridium.space.BIGatewaySpace;
import com.tridium.sys.Nre;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.station.Station;
import com.tridium.util.ValueByteBuffer;

/**
 * J8, J9: ords resolve in the station space and the file system, the
 * nav tree leads from the root to the station's components and gateways;
 * component trees, simples and XML round-trip through their encoded forms.
 */
public class OrdAndBogTest
{
  public static class BTestGateway extends BGateway
  {
    /**
     * The gateway's scheme id is "gw", and each new gateway space it creates is a
     * BTestGatewaySpace.
     */
    public String getGatewaySchemeId() { return "gw"; }
    protected BSpace makeGatewaySpace() { return new BTestGatewaySpace(this); }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestGateway.class);
  }

  /**
   * A virtual component space whose root is an empty folder. Components pasted into the gateway
   * end up in that folder.
   */
  public static class BTestGatewaySpace extends BVirtualComponentSpace implements BIGatewaySpace
  {
    BTestGatewaySpace(BGateway gateway)
    {
      super("gw", null, BOrd.make("gw:"));
      this.gateway = gateway;
      setRootComponent(new BFolder());
    }

    public BGateway getGateway() { return gateway; }

    private final BGateway gateway;

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestGatewaySpace.class);
  }

  @Test
  public void ordsResolveInStation(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    BStation station = new BStation();
    BFolder a = new BFolder();
    BComponent b = new BFolder();
    station.add("a", a);
    // The name contains a space, so it is stored in its escaped form, and every path below uses
    // SlotPath.escape to match it.
    a.add(SlotPath.escape("b c"), b);
    BTestGateway gw = new BTestGateway();
    station.add("gw", gw);
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);

    String path = "station:|slot:/a/" + SlotPath.escape("b c");
    assertSame(b, BOrd.make(path).get());
    // The handle ord reaches the same component instance as the slot ord.
    assertSame(b, BOrd.make("station:|h:" + b.getHandle()).get());
    assertEquals("b c", SlotPath.unescape(SlotPath.escape("b c")));
    assertEquals("/a/" + SlotPath.escape("b c"), b.getSlotPath().getBody());
    // A slot that does not exist makes resolution throw UnresolvedException.
    assertThrows(UnresolvedException.class, () -> BOrd.make("station:|slot:/a/missing").get());

    // the nav tree: root, local host, station space, components
    BINavNode host = ((BINavNode)BOrd.make("root:").get()).getNavChild(BLocalHost.INSTANCE.getNavName());
    // The host's nav ord, turned into a string and parsed again, resolves to the same host node.
    assertSame(host, BOrd.make(host.getNavOrd().toString()).get());
    BINavNode space = host.getNavChild("station");
    assertSame(host, space.getNavParent());
    assertSame(b, space.getNavChild("a").getNavChild(SlotPath.escape("b c")));
    assertSame(a, b.getNavParent());
    // A component's nav ord is its station ord prefixed with "local:|".
    assertEquals("local:|" + path, b.getNavOrd().toString());
    assertSame(b, BOrd.make(b.getNavOrd().toString()).get());

    // a started gateway shows its space as its only nav child, and takes pastes into its root
    BSpace gwSpace = gw.getGatewaySpace();
    // While the station runs, the gateway's only nav child is its space. The gateway's nav ord is
    // its slot ord followed by "|gw:".
    assertArrayEquals(new BINavNode[] { gwSpace }, gw.getNavChildren());
    assertEquals("local:|station:|slot:/gw|gw:", gw.getNavOrd().toString());
    // The mark copies a new folder named "x" into the gateway. It is then found under the space's
    // nav name "gw".
    new Mark(new BFolder(), "x").copyTo(gw, null, null);
    assertNotNull(gw.getNavChild("gw").getNavChild("x"));
    Station.shutdown(false);
    // Shutdown stops the gateway, which then has no space.
    assertNull(gw.getGatewaySpace());
  }

  @Test
  public void bogRoundTrip()
    throws Exception
  {
    BFolder root = new BFolder();
    BFolder src = new BFolder();
    BFolder dst = new BFolder();
    root.add("src", src);
    root.add("dst", dst);
    // The read-only flag set here is checked after decoding. Only that bit is compared, so other
    // flags on the slot do not matter.
    src.add("count", BInteger.make(42), Flags.READONLY);
    src.add("when", BAbsTime.make(1700000000000L));
    dst.add("count", BInteger.make(0));
    // The link's source ord is relative to the root ("slot:/src") and must come back as the same
    // string.
    dst.add("link", new BLink(BOrd.make("slot:/src"), "count", "count", true));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ValueDocEncoder encoder = new ValueDocEncoder(bytes);
    encoder.encodeDocument(root);
    // The encoder is closed before the bytes are read, so the whole document is in the buffer.
    encoder.close();
    BFolder back = (BFolder)new ValueDocDecoder(new ByteArrayInputStream(bytes.toByteArray())).decodeDocument();

    BComponent s = (BComponent)back.get("src");
    assertEquals(42, ((BInteger)s.get("count")).getInt());
    assertEquals(Flags.READONLY, s.getFlags(s.getSlot("count")) & Flags.READONLY);
    assertEquals(BAbsTime.make(1700000000000L), s.get("when"));
    BLink link = (BLink)((BComponent)back.get("dst")).get("link");
    assertEquals("count", link.getSourceSlotName());
    assertEquals("slot:/src", link.getSourceOrd().toString());
  }

  /**
   * J9, J37, J3: a weather report's values, structs in frozen slots whose defaults
   * differ from their types' defaults, keep every field through the encoder and
   * decoder as the fox station channel (transients) and the station save use them;
   * the values' transient flag is cleared so that the save writes them too.
   */
  @Test
  public void frozenStructsRoundTrip()
    throws Exception
  {
    BWeatherReport report = new BWeatherReport();
    BCurrentConditions cur = report.getCurrent();
    cur.setTemp(new BStatusNumeric(38.0));
    cur.setHumidity(new BStatusNumeric(0, BStatus.make(BStatus.FAULT, BFacets.make("cause", "probe"))));
    cur.setWindSpeed(new BStatusNumeric(12.5, BStatus.nullStatus));
    cur.setState(new BStatusEnum(BDynamicEnum.DEFAULT));
    // The five properties whose values are checked all get the read-only flag first.
    Property[] props = { BCurrentConditions.temp, BCurrentConditions.humidity, BCurrentConditions.windSpeed,
      BCurrentConditions.state, BCurrentConditions.pressure };
    for (Property p : props) cur.setFlags(p, Flags.READONLY);
    // The report is encoded once with transient slots included and once without. Each decoded copy
    // must keep every checked value equivalent to the original.
    for (boolean transients : new boolean[] { true, false })
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ValueDocEncoder encoder = new ValueDocEncoder(bytes);
      encoder.setEncodeTransients(transients);
      encoder.encodeDocument(report);
      encoder.close();
      BComponent back = ((BWeatherReport)new ValueDocDecoder(new ByteArrayInputStream(bytes.toByteArray())).decodeDocument()).getCurrent();
      for (Property p : props) assertTrue(cur.get(p).equivalent(back.get(p)), p.getName() + ": " + back.get(p));
    }
  }

  @Test
  public void simplesRoundTrip()
    throws Exception
  {
    // The values include quote and angle-bracket characters in a string, facets, an ord and an
    // enum set, to exercise escaping in the string form.
    BSimple[] values = {
      BAbsTime.make(1700000000123L), BRelTime.makeMinutes(90), BTime.make(13, 5, 30, 0),
      BString.make("a\"b<c"), BFacets.make("units", "m"),
      BDaysOfWeekBits.DEFAULT, BOrd.make("station:|slot:/a"),
      BEnumSet.make(new int[] { 3, 1 }, BEnumRange.make(new String[] { "a", "b", "c", "d" }))
    };
    for (BSimple v : values)
    {
      // Each value must survive both its string encoding and its binary encoding through
      // DataOutputStream and DataInputStream.
      assertEquals(v, v.decodeFromString(v.encodeToString()), v.getType().toString());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      v.encode(new DataOutputStream(bytes));
      assertEquals(v, v.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }
  }

  @Test
  public void valuesMarshalToBytes()
    throws Exception
  {
    BFolder root = new BFolder();
    BFolder kid = new BFolder();
    root.add("kid", kid);
    kid.add("n", new BStatusNumeric(21.5, BStatus.fault));
    kid.add("days", BDaysOfWeekBits.make(BDaysOfWeekBits.MONDAY | BDaysOfWeekBits.FRIDAY), Flags.HIDDEN, BFacets.make("units", "m"));
    root.add("set", BEnumSet.make(new int[] { 3, 1 }, BEnumRange.make(new String[] { "a", "b", "c", "d" })));

    // The whole tree, including slot flags and facets, goes to bytes and back.
    BFolder back = (BFolder)ValueByteBuffer.unmarshal(ValueByteBuffer.marshal(root));
    BComponent k = (BComponent)back.get("kid");
    BStatusNumeric n = (BStatusNumeric)k.get("n");
    assertEquals(21.5, n.getValue());
    assertEquals(BStatus.fault, n.getStatus());
    assertEquals("{Mon Fri}", k.get("days").toString());
    // The slot's flags come back as exactly HIDDEN, and its facets keep the "units" entry.
    assertEquals(Flags.HIDDEN, k.getFlags(k.getSlot("days")));
    assertEquals("m", k.getSlot("days").getFacets().get("units").toString());
    BEnumSet set = (BEnumSet)back.get("set");
    // The set holds ordinals 3 and 1, and it prints in ascending order as "B,D".
    assertEquals("B,D", set.toString());
  }

  @Test
  public void filesAndXml()
    throws Exception
  {
    // The attribute's &amp; entity is decoded to "&" on parsing.
    XElem root = XParser.make("<a x=\"1 &amp; 2\"><b>text</b><c/></a>").parse();
    assertEquals("1 & 2", root.get("x"));
    assertEquals("text", root.elem("b").string());

    // written back through the licence code's formatter into a file under the user home
    BIFile file = BFileSystem.INSTANCE.makeFile(new FilePath("~test/config.xml"));
    try (OutputStream out = file.getOutputStream()) { VendorCertificate.format(root, new XWriter(out)); }
    assertTrue(new File(Nre.niagaraUserHome, "test/config.xml").exists());
    // The file ord with the same path resolves to the file just written.
    BIFile found = (BIFile)BOrd.make("file:~test/config.xml").get();
    try (InputStream in = found.getInputStream())
    {
      XElem back = XParser.make(in).parse();
      assertEquals("1 & 2", back.get("x"));
      assertEquals("text", back.elem("b").string());
      // The self-closing element c comes back with no content.
      assertEquals(0, back.elem("c").contentSize());
    }
  }
}
