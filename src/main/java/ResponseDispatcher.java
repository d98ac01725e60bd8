/*
 * Routes network traffic between the game's screen and model and a single RequestSender. Outgoing
 * calls build a Request whose path comes from a numeric code, add auth fields taken from the app
 * properties, and hand it to the sender. dispatchResponses walks each decoded row table and
 * matches its type name against MessageTypes.NAMES. It then sends the row to the model, the config
 * properties, the canvas image list, the result handling or a scratch item list. tick only does
 * anything after start has set state to 1: it raises progress until handleResponses or showMessage
 * sets finished, or aborts after 300 waiting ticks. Rank rows collected in items are merged into
 * rankList by handleResult and read back through getRankList.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A Dispatcher which manages network.
 */
public final class ResponseDispatcher
{
    /** A requester that perform network connection. */
    private RequestSender requester;
    
    /** The application instance. */
    private GameApp app;
    
    /** Current state. */
    public int state;
    
    /** Progress. */
    public int progress;
    
    /** A listener to listen requests. */
    GameEventListener resultListener;
    
    /** A flag that indicate responses have finished. */
    public boolean finished;
    
    /** Network timeout. */
    private int timeoutTicks;
    
    /** Internal saved temp data, for rank lists. */
    private Vector items;
    
    /** Rank list used now. */
    private Vector rankList;
    
    /** Count of ticks elapsed. */
    private int tickCount;
    
    /**
     * Constructor.
     * @param app the application instance.
     */
    public ResponseDispatcher(GameApp app)
    {
        // The app reference is the only route to the model, screen, display and properties; none
        // of those are held here, so every step fetches them fresh through app.
        this.app = app;
        // items holds the PlayerInfo, OpponentInfo and TextRecord objects built from type 11 rows;
        // handleResponses empties it and handleResult reads it when merging rank data.
        this.items = new Vector();
        // rankList keeps the merged TextRecords, unique by name and at most 50 of them, rebuilt by
        // handleResult for id 9 and exposed through getRankList.
        this.rankList = new Vector();
        // The sender is given this dispatcher as well as the app, and the same RequestSender
        // instance serves every open, close, abort and send call below.
        this.requester = new RequestSender(app, this);
    }
    
    /**
     * Connect to network.
     */
    public final void connect()
    {
        // Opening does not touch state, progress or finished, so start must be called separately
        // for tick to track a transfer.
        this.requester.open();
    }
    
    /**
     * Disconnect network.
     */
    public final void disconnect()
    {
        this.requester.close();
    }
    
    /**
     * Cancel network transher.
     */
    public final void cancel()
    {
        // Only the sender is aborted; state, progress and finished stay as they are, so tick keeps
        // counting toward the timeout unless start or showMessage changes them.
        this.requester.abort();
    }
    
    /**
     * Dispatch responses, dispatch data to views.
     * @param table row data, in hashtable array form.
     */
    public final void dispatchResponses(final Hashtable[] table)
    {
        // With the canvas in use, the page is emptied only when the canvas is active, but the
        // static image list is cleared on every batch, so images from an earlier batch are dropped
        // here.
        if (GameApp.useCanvas)
        {
            if (((MainCanvas) this.app.getScreen()).active)
            {
                this.app.getModel().clearPage();
            }
            
            MainCanvas.images.removeAllElements();
        }
        
        // Rows are handled strictly in array order, which matters because config rows can change
        // ServerConfig.serverUrl and image rows append to MainCanvas.images in sequence; a null
        // array throws at table.length.
        for
        (
            int i = 0;
            i < table.length;
            ++i
        )
        {
            int type;
            final String typeString;
            
            // -1 marks a type name not found in MessageTypes.NAMES; it falls to the default branch
            // and the row is ignored.
            type = -1;
            
            typeString = getString
            (
                table[i],
                "type"
            );
            
            // Message type is the index of its name in the type table.
            for
            (
                int j = 0;
                j < MessageTypes.NAMES.length;
                ++j
            )
            {
                // The first matching index wins, so a name listed twice in the table maps to its
                // lower index.
                if (MessageTypes.NAMES[j].equals(typeString))
                {
                    type = j;
                    break;
                }
            }
            
            // Each case number below is a position in MessageTypes.NAMES; an index with no case
            // here, such as 6, is skipped like an unknown name.
            switch (type)
            {
                case 0:
                    this.app.getModel()
                        .addErrorItem(table[i]);
                    break;
                    
                case 1:
                    this.app.getModel()
                        .addTextItem(table[i]);
                    break;
                    
                case 2:
                    this.app.getModel()
                        .addToastItem(table[i]);
                    break;
                    
                case 3:
                    {
                        final Hashtable configTable = table[i];
                        final String aName = getString
                        (
                            configTable,
                            "name"
                        );
                        
                        // Any config name ending in _server also replaces the global server URL,
                        // for example name game_server with value X sets serverUrl to X; the pair
                        // is still stored in properties afterwards.
                        if (aName.endsWith("_server"))
                        {
                            ServerConfig.serverUrl = getString
                            (
                                configTable,
                                "value"
                            );
                        }
                        
                        // Every config row is copied into app.properties under its raw name, so
                        // keys such as _uid, _sid, _a8, _vertifyValue and _vCInterval read later
                        // in this class can arrive this way.
                        this.app.properties.put
                        (
                            configTable.get
                            (
                                "name"
                            ),
                            configTable.get
                            (
                                "value"
                            )
                        );
                    }
                    
                    break;
                    
                case 4:
                    // A reset row reaches the model directly; type 9 triggers the same reset when
                    // scrolling passes its limit.
                    this.app.getModel()
                        .reset();
                    break;
                    
                case 5:
                    {
                        final Hashtable imageTable = table[i];
                        final String data;
                        
                        data = getString
                        (
                            imageTable,
                            "value"
                        );
                        
                        // An empty value skips decoding, yet the image item is still added below;
                        // decode or createImage failures are only printed, so the image list holds
                        // successful decodes only.
                        if (data.length() > 0)
                        {
                            try
                            {
                                final byte[] bytes;
                                final Image image;
                                
                                // The value text is decoded into bytes that Image.createImage must
                                // accept, otherwise it throws and the catch below prints the
                                // exception and moves on.
                                bytes = Base64Decoder.decode
                                (
                                    data
                                );
                                
                                image = Image.createImage
                                (
                                    bytes,
                                    0,
                                    bytes.length
                                );
                                
                                MainCanvas.images.addElement
                                (
                                    image
                                );
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                        
                        // addImageItem runs whether or not an image was decoded, so the model
                        // receives the row in every case.
                        this.app.getModel()
                            .addImageItem(imageTable);
                    }
                    
                    break;
                    
                case 7:
                    {
                        final Hashtable responseTable = table[i];
                        final int id;
                        ResponseResult result;
                        
                        // A missing or empty id gives -1, which lands in the default branch of the
                        // id switch; a non-numeric id throws NumberFormatException out of this
                        // method, since it is read before the try.
                        id = getInt
                        (
                            responseTable,
                            "id",
                            -1
                        );
                        
                        try
                        {
                            final String code;
                            final String subCode;
                            final String msg;
                            Hashtable data;
                            
                            // getString turns absent fields into empty strings, which is what the
                            // all-empty test below relies on.
                            code = getString
                            (
                                responseTable,
                                "code"
                            );
                            
                            subCode = getString
                            (
                                responseTable,
                                "subCode"
                            );
                            
                            msg = getString
                            (
                                responseTable,
                                "msg"
                            );
                            
                            // The packed value is parsed only when all three fields are empty; if
                            // any one is present, the three plain fields are used as they are.
                            if (code.length() == 0 && subCode.length() == 0 && msg.length() == 0)
                            {
                                // The fields are packed in the value as a count
                                // followed by length-prefixed UTF-8 key/value pairs.
                                final byte[] bytes = getString
                                (
                                    responseTable,
                                    "value"
                                ).getBytes("UTF-8");
                                
                                // Worked layout: the count sits at offsets 0 and 1; for one pair
                                // with key code, the key length byte is at 2, the key bytes at 3
                                // to 6, the value length at 7 and 8, and the value starts at 9.
                                int offset = 0;
                                // The count and value lengths come from RequestSender.readShort;
                                // the string is encoded as UTF-8 first, so every offset counts
                                // bytes of that encoding, not characters.
                                final short count = RequestSender.readShort(bytes, 0);
                                offset += 2;
                                
                                // A count of 0 leaves data null; the getInt call below then
                                // dereferences it, and the caught exception turns the result into
                                // -1, -1 and empty text.
                                if (count != 0)
                                {
                                    data = new Hashtable(count);
                                    
                                    for (int j = 0; j < count; ++j)
                                    {
                                        // The key length is a signed byte, so a key over 127 bytes
                                        // reads as negative and new String throws; reading past
                                        // the array end throws as well, and both cases end in the
                                        // fallback result.
                                        final byte keyLength = bytes[offset];
                                        ++offset;
                                        final String key = new String(bytes, offset, keyLength, "UTF-8");
                                        offset += keyLength;
                                        
                                        final short valueLength = RequestSender.readShort(bytes, offset);
                                        offset += 2;
                                        final String value = new String(bytes, offset, valueLength, "UTF-8");
                                        offset += valueLength;
                                        
                                        // A repeated key overwrites the earlier value, so the last
                                        // pair with a given name wins.
                                        data.put(key, value);
                                    }
                                }
                                else
                                {
                                    data = null;
                                }
                            }
                            else
                            {
                                // The plain path builds a three-entry table so that both paths
                                // feed the same getInt and getString calls below.
                                data = new Hashtable(3);
                                data.put("code", code);
                                data.put("subCode", subCode);
                                data.put("msg", msg);
                            }
                            
                            // code and subCode must be numeric text; an empty one yields -1, and a
                            // non-numeric one throws and is replaced by the fallback result.
                            result = new ResponseResult
                            (
                                getInt(data, "code", -1),
                                getInt(data, "subCode", -1),
                                getString(data, "msg")
                            );
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                            
                            // Processing goes on after a failure: the id switch, handleResult and
                            // the listener still run with code -1, which matches none of the inner
                            // cases below.
                            result = new ResponseResult
                            (
                                -1,
                                -1,
                                ""
                            );
                        }
                        
                        // Ids 1 and 2 react to specific result codes on the screen; every other
                        // id, including -1, either ends the loading state or closes the sender.
                        switch (id)
                        {
                            case 1:
                                switch (result.getCode())
                                {
                                    case 1:
                                        // setMode is called only when the screen is in another
                                        // mode; the message is shown either way.
                                        if (this.app.getScreen().mode != 1)
                                        {
                                            this.app.getScreen().setMode(1);
                                        }
                                        
                                        this.app.getScreen().showMessage(result.getMessage());
                                        break;
                                        
                                    case 2:
                                        // Payment state is reset before the message is shown.
                                        this.app.resetPayment();
                                        this.app.getScreen().showMessage(result.getMessage());
                                        break;
                                        
                                    default:
                                        break;
                                }
                                
                                break;
                                
                            case 2:
                                switch (result.getCode())
                                {
                                    case 0:
                                        {
                                            int verifyValue;
                                            
                                            // Both properties must hold numeric String values; a
                                            // missing one makes parseInt throw, which is not
                                            // caught here. The counter wraps: with _vCInterval 3
                                            // it goes 0, 1, 2, 3 and then back to 0.
                                            verifyValue = Integer.parseInt((String) this.app.properties.get("_vertifyValue"));
                                            
                                            if (verifyValue == Integer.parseInt((String) this.app.properties.get("_vCInterval")))
                                            {
                                                verifyValue = 0;
                                            }
                                            else
                                            {
                                                ++verifyValue;
                                            }
                                            
                                            // The counter is written back as text so that the next
                                            // pass parses it the same way.
                                            this.app.properties.put("_vertifyValue", String.valueOf(verifyValue));
                                            this.app.getScreen().finishLoading();
                                        }
                                        
                                        break;
                                        
                                    case 1:
                                        this.app.getScreen().showMessage(result.getMessage());
                                        this.app.getScreen().setMode(5);
                                        break;
                                        
                                    default:
                                        break;
                                }
                                
                                break;
                                
                            default:
                                // With the canvas, loading ends and the previously shown
                                // displayable is restored if one was recorded; without the canvas,
                                // the sender is closed instead.
                                if (GameApp.useCanvas)
                                {
                                    this.app.getScreen().finishLoading();
                                    
                                    if (this.app.previousScreen != null)
                                    {
                                        this.app.display.setCurrent(this.app.previousScreen);
                                    }
                                }
                                else
                                {
                                    this.requester.close();
                                }
                                
                                break;
                        }
                        
                        // handleResult runs for every id before the listener, so when the listener
                        // sees id 9 the rankList already holds the merged records.
                        handleResult(id, result);
                        
                        // resultListener must be assigned before any type 7 row arrives; nothing
                        // here gives it a value, and a null listener throws.
                        this.resultListener.onResult
                        (
                            id,
                            result
                        );
                    }
                    
                    break;
                    
                case 8:
                    this.app.getModel()
                        .addUpdateItem(table[i]);
                    break;
                    
                case 9:
                    {
                        final GameModel model = this.app.getModel();
                        final int pixel;
                        
                        // A missing pixel field counts as 0 and leaves the offset unchanged.
                        pixel = getInt
                        (
                            table[i],
                            "pixel",
                            0
                        );
                        
                        // The offset builds up across rows: with offset 90, limit 100 and pixel 20
                        // it becomes 110, which exceeds the limit and resets the model; a total of
                        // exactly 100 does not.
                        model.scrollOffset += pixel;
                        
                        if (model.scrollOffset > model.scrollLimit)
                        {
                            model.reset();
                        }
                    }
                    
                    break;
                    
                case 10:
                    {
                        final Hashtable openTable = table[i];
                        final String href;
                        final String addField;
                        final RequestParam[] params;
                        Request request;
                        
                        final GameModel model = this.app.getModel();
                        
                        href = getString
                        (
                            openTable,
                            "href"
                        );
                        
                        addField = getString
                        (
                            openTable,
                            "addField"
                        );
                        
                        // The model parses addField into the parameters sent with the link
                        // request; href becomes the request path as given.
                        params = model.parseFields(addField);
                        request = new Request();
                        // isLink and the cache setting are set before the request is stored as the
                        // model's current request and sent.
                        request.isLink = true;
                        request.path = href;
                        
                        request.setCache
                        (
                            getString(openTable, "cache")
                        );
                        
                        model.currentRequest = request;
                        ((MainCanvas) model).connection.send(request, params);
                        
                        // The connecting status is shown only after the send call returns.
                        this.app.getModel()
                            .showStatus("正在连接中...请稍后!");
                    }
                    
                    // return, not break: any later rows in this batch are not dispatched, and the
                    // finishPage and empty-page checks at the end are skipped.
                    return;
                    
                case 11:
                    {
                        final Hashtable dataTable = table[i];
                        final int id;
                        
                        // The id decides which record type is built; a missing id gives -1 and the
                        // row is dropped by the default branch.
                        id = getInt
                        (
                            dataTable,
                            "id",
                            -1
                        );
                        
                        switch (id)
                        {
                            // Id 7 rows add a new PlayerInfo to items; handleResult later checks
                            // whether the last item is of this type.
                            case 7:
                                final PlayerInfo info;
                                info = new PlayerInfo();
                                
                                // uid
                                getString
                                (
                                    dataTable, "uid"
                                );
                                
                                // age
                                getInt
                                (
                                    dataTable, "age", 0
                                );
                                
                                // dataKey
                                getString
                                (
                                    dataTable, "dataKey"
                                );
                                
                                // dataValue
                                getString
                                (
                                    dataTable, "dataValue"
                                );
                                
                                // honor
                                getInt
                                (
                                    dataTable, "honor", 0
                                );
                                
                                // level
                                getInt
                                (
                                    dataTable, "level", 0
                                );
                                
                                // lost
                                getInt
                                (
                                    dataTable, "lost", 0
                                );
                                
                                // nickName
                                getString
                                (
                                    dataTable, "nickName"
                                );
                                
                                // score
                                getInt
                                (
                                    dataTable, "score", 0
                                );
                                
                                // sex
                                getInt
                                (
                                    dataTable, "sex", 0
                                );
                                
                                // status
                                getInt
                                (
                                    dataTable, "status", 0
                                );
                                
                                // win
                                getInt
                                (
                                    dataTable, "win", 0
                                );
                                
                                this.items.addElement
                                (
                                    info
                                );
                                
                                break;
                                
                            // Ids 8 and 10 share one branch, and each such row adds an
                            // OpponentInfo to items.
                            case 8:
                            case 10:
                                final OpponentInfo oppInfo;
                                oppInfo = new OpponentInfo();
                                
                                // uid
                                getString
                                (
                                    dataTable, "uid"
                                );
                                
                                // age
                                getInt
                                (
                                    dataTable, "age", 0
                                );
                                
                                // dataKey
                                getString
                                (
                                    dataTable, "dataKey"
                                );
                                
                                // dataValue
                                getString
                                (
                                    dataTable, "dataValue"
                                );
                                
                                // level
                                getInt
                                (
                                    dataTable, "level", 0
                                );
                                
                                // nickName
                                getString
                                (
                                    dataTable, "nickName"
                                );
                                
                                // score
                                getInt
                                (
                                    dataTable, "score", 0
                                );
                                
                                // sex
                                getInt
                                (
                                    dataTable, "sex", 0
                                );
                                
                                this.items.addElement
                                (
                                    oppInfo
                                );
                                
                                break;
                                
                            case 9:
                                final TextRecord record;
                                // Id 9 rows become TextRecords whose name comes from uid, text
                                // from nickName and value from score, the fields used by the rank
                                // merge and getRankList.
                                record = new TextRecord();
                                
                                // uid
                                record.name = getString
                                (
                                    dataTable,
                                    "uid"
                                );
                                
                                // other
                                getInt
                                (
                                    dataTable, "age", 0
                                );
                                
                                getString
                                (
                                    dataTable, "dataKey"
                                );
                                
                                getString
                                (
                                    dataTable, "dataValue"
                                );
                                
                                // text
                                record.text = getString
                                (
                                    dataTable,
                                    "nickName"
                                );
                                
                                // A missing score becomes 0; a non-numeric one throws out of
                                // dispatchResponses, since no try surrounds this branch.
                                record.value = getInt
                                (
                                    dataTable,
                                    "score",
                                    0
                                );
                                
                                // other
                                getInt
                                (
                                    dataTable, "sex", 0
                                );
                                
                                getInt
                                (
                                    dataTable,
                                    "time",
                                    0
                                );
                                
                                getInt
                                (
                                    dataTable,
                                    "iType",
                                    0
                                );
                                
                                // Records pile up in items until handleResponses clears it, so
                                // several id 9 rows can be merged in one handleResult pass.
                                this.items.addElement
                                (
                                    record
                                );
                                
                                break;
                                
                            default:
                                break;
                        }
                    }
                    
                    break;
                    
                default:
                    break;
            }
        }
        
        // After the loop, with the canvas, the page is finished only if the canvas is active, and
        // a busy-network status appears when the model ends up with no items at all.
        if (GameApp.useCanvas)
        {
            if (((MainCanvas) this.app.getScreen()).active)
            {
                this.app.getModel()
                    .finishPage();
            }
            
            if
            (
                this.app.getModel()
                    .items.size() == 0
            )
            {
                this.app.getModel()
                .showStatus("网络连接繁忙, 请稍后再试!");
            }
        }
    }
    
    /**
     * Handle responses.
     * @param responses the responses.
     */
    public final void handleResponses(Hashtable[] responses)
    {
        // Setting finished lets the next tick raise progress in steps of 15 toward 100.
        this.finished = true;
        // Clearing items here keeps TextRecords from an earlier batch out of a later rank merge.
        this.items.removeAllElements();
        
        if (GameApp.useCanvas)
        {
            // Responses reach the model only when the canvas is both in use and active; otherwise
            // this method just records that the transfer finished.
            if (((MainCanvas) this.app.getScreen()).active)
            {
                this.app.getModel()
                    .applyResponses(responses);
            }
        }
    }
    
    /**
     * Get a string.
     * @param table data table.
     * @param name field name.
     * @return data field value, or empty string.
     */
    public static String getString
    (
        final Hashtable table,
        final String name
    )
    {
        String s;
        
        // The cast requires String values, and another type throws ClassCastException; a null
        // table throws as well.
        s = (String) table.get(name);
        
        if (s == null)
        {
            // Returning empty text instead of null lets callers test length and call equals or
            // endsWith with no null checks.
            s = "";
        }
        
        return s;
    }
    
    /**
     * Get an int.
     * @param table data table.
     * @param name field name.
     * @param defaultValue default value.
     * @return data field value, or the default value.
     */
    public static int getInt
    (
        final Hashtable table,
        final String name,
        final int defaultValue
    )
    {
        final String s;
        
        s = (String) table.get(name);
        
        // Absent and empty values both yield the default; for example, a missing age with default
        // 0 gives 0.
        if (s == null || s.length() == 0)
        {
            return defaultValue;
        }
        
        // Only absent or empty text is defaulted: a value such as 12a throws NumberFormatException
        // to the caller.
        return Integer.parseInt(s);
    }
    
    /**
     * Advance the progress and check for a connection timeout.
     */
    public final void tick()
    {
        // Nothing happens unless start has set state to 1; state drops back to 0 on success or
        // timeout, which stops any further effect of tick.
        if (this.state == 1)
        {
            if (this.finished)
            {
                // Once finished, progress climbs 15 per tick and is clamped: from 40 it goes 55,
                // 70, 85 and 100, and state becomes 0 on that fourth tick.
                this.progress += 15;
                
                if (this.progress > 100)
                {
                    this.progress = 100;
                }
                
                if (this.progress == 100) // Successfull
                {
                    this.state = 0;
                }
            }
            else
            {
                // While waiting, progress creeps up one point every eighth tick and never past 40,
                // so it stays well short of done until a response arrives.
                if (this.progress < 40)
                {
                    // The post-increment makes the first tick count: increments happen at
                    // tickCount 0, 8, 16 and so on.
                    if ((this.tickCount++ % 8) == 0)
                    {
                        ++this.progress;
                    }
                }
                
                // The timeout is counted apart from progress. It fires on the 301st unfinished
                // tick, by which time progress is 38, since increments occur at tickCount 0
                // through 296.
                ++this.timeoutTicks;
                
                if (this.timeoutTicks > 300) // Failed
                {
                    // The sender is aborted before the message so that the transfer stops first;
                    // showMessage also sets finished.
                    this.requester.abort();
                    this.showMessage("连接超时, 请重试!");
                    this.state = 0;
                }
            }
        }
    }
    
    /**
     * Mark the dispatcher as started.
     */
    public final void start()
    {
        // Each transfer needs this reset: state 1 lets tick run, progress and both counters
        // restart from zero, and finished is cleared.
        this.state = 1;
        this.progress = 0;
        this.tickCount = 0;
        this.finished = false;
        this.timeoutTicks = 0;
    }
    
    /**
     * Show a message, or close the connection when the canvas is not used.
     */
    public final void showMessage(String msg)
    {
        // Without the canvas no message is shown; the sender is closed instead.
        if (GameApp.useCanvas)
        {
            this.app.getScreen().showMessage(msg);
        }
        else
        {
            this.requester.close();
        }
        
        // finished is set in both branches, so showing a message also counts as the end of a
        // transfer for tick.
        this.finished = true;
    }

    /**
     * Set the path of a request.
     */
    private static void setPathForCode(Request request, int code)
    {
        // Codes 2002, 2003 and 2005 share one endpoint and differ only in the _type query value,
        // as do codes 1504 to 1508 and codes 1 and 2.
        String path = null;

        switch (code)
        {
            case 1001:
                path = "invoke/getUserInfo.m";
                break;

            case 1002:
                path = "invoke/getOppUserInfo.m";
                break;

            case 1003:
                path = "invoke/getServTime.m";
                break;

            case 2100:
                path = "invoke/uploadData.m";
                break;

            case 2002:
                path = "invoke/getRankData.m?_type=2";
                break;

            case 2003:
                path = "invoke/getRankData.m?_type=1";
                break;

            case 2005:
                path = "invoke/getRankData.m?_type=3";
                break;

            case 101:
                path = "login.m";
                break;

            case 1504:
                path = "invoke/getFeedInfo.m?_type=0";
                break;

            case 1505:
                path = "invoke/getFeedInfo.m?_type=1";
                break;

            case 1506:
                path = "invoke/getFeedInfo.m?_type=2";
                break;

            case 1507:
                path = "invoke/getFeedInfo.m?_type=3";
                break;

            case 1508:
                path = "invoke/getFeedInfo.m?_type=4";
                break;

            case 102:
                path = "logout.m";
                break;

            case 18:
                path = "verify.m";
                break;

            case 17:
                path = "loginInput.m";
                break;

            case 1509:
                path = "invoke/joinChallenge.m";
                break;

            case 1510:
                path = "invoke/giveUpChallenge.m";
                break;

            case 16:
                path = "profile.m";
                break;

            case 10:
                path = "index.m";
                break;

            case 1:
                path = "invoke/pay.m?_type=1";
                break;

            case 2:
                path = "invoke/pay.m?_type=2";
                break;

            case 12:
                path = "scoreTop.m";
                break;

            case 100:
                path = "help.m";
                break;

            case 20:
                path = "onlineList.m";
                break;
        }

        // Unknown codes leave the request path untouched.
        if (path != null)
        {
            request.path = path;
        }
    }

    /**
     * Send a request that doesn't need any parameters.
     * @param code request type.
     */
    public final void sendRequest(int code)
    {
        Request request;

        // Each call builds a fresh Request, and params must exist before addAuthParams writes into
        // it.
        request = new Request();
        setPathForCode(request, code);
        request.params = new Hashtable();

        final String uid;
        uid = (String) this.app.properties.get("_uid");

        // For code 18, the stored uid value itself becomes a parameter name, holding the property
        // saved under that uid; for example, _uid u1 and property u1 = 1234 add u1=1234. If either
        // is absent, nothing is added.
        if (code == 18)
        {
            if (uid != null)
            {
                String vertifyCode;
                vertifyCode = (String) this.app.properties.get(uid);

                if (vertifyCode != null)
                {
                    request.params.put(uid, vertifyCode);
                }
            }
        }

        // Auth fields go in last, so _uid, _sid and _a8 are always present, empty when unset.
        addAuthParams(request);
        // The parameter array is null because everything travels in request.params.
        this.requester.send(request, null);
    }

    /**
     * Send a request.
     * @param request the request.
     * @param params request parameters.
     */
    public final void send(Request request, RequestParam[] params)
    {
        // An empty path is a silent no-op; the path must not be null, since length() is called on
        // it.
        if (request.path.length() == 0)
        {
            return;
        }

        // Parameters pass through unchanged; unlike sendRequest, no auth fields are added here.
        this.requester.send(request, params);
    }

    /**
     * Add auth parameters to a request.
     */
    private void addAuthParams(final Request request)
    {
        String uid, sid, a8;

        uid = (String) this.app.properties.get("_uid");
        sid = (String) this.app.properties.get("_sid");
        a8 = (String) this.app.properties.get("_a8");

        // Hashtable rejects null values, so each missing property is sent as empty text instead.
        if (uid == null)
        {
            request.params.put("_uid", "");
        }
        else
        {
            request.params.put("_uid", uid);
        }

        if (sid == null)
        {
            request.params.put("_sid", "");
        }
        else
        {
            request.params.put("_sid", sid);
        }

        if (a8 == null)
        {
            request.params.put("_a8", "");
        }
        else
        {
            request.params.put("_a8", a8);
        }
    }

    /**
     * Upload the result of a game.
     */
    protected final void submitScore
    (
        int score,
        String oppUin,
        int oppScore,
        int winner,
        String dataKey,
        String dataValue,
        String extInfo
    )
    {
        Request request;

        request = new Request();
        setPathForCode(request, 2100);
        request.params = new Hashtable();
        // Auth fields are added before the score fields; the names differ, so neither overwrites
        // the other.
        addAuthParams(request);

        request.params.put("_score", String.valueOf(score));
        // These string arguments go straight into a Hashtable, so a null oppUin, dataKey,
        // dataValue or extInfo throws NullPointerException.
        request.params.put("_oppUin", oppUin);
        request.params.put("_oppScore", String.valueOf(oppScore));
        request.params.put("_winner", String.valueOf(winner));
        request.params.put("_dataKey", dataKey);
        request.params.put("_dataValue", dataValue);
        request.params.put("_extInfo", extInfo);
        this.requester.send(request, null);
    }

    /**
     * Request information feeds.
     * @param type feed type.
     * @param size page size.
     * @param withDataValue whether data values are included.
     */
    protected final void requestFeedInfo(int type, int size, int withDataValue)
    {
        Request request;

        request = new Request();
        // type is an offset from 1504: type 2 gives code 1506 and the path with _type=2, while a
        // type outside 0 to 4 matches no case and leaves the path as Request set it.
        setPathForCode(request, 1504 + type);
        request.params = new Hashtable();
        addAuthParams(request);

        request.params.put("_size", String.valueOf(size));
        request.params.put("_withDataValue", String.valueOf(withDataValue));

        this.requester.send(request, null);
    }

    /**
     * Handle one type messages.
     * @param id the packet id.
     * @param result the result object in ResponseResult type.
     */
    private void handleResult(int id, ResponseResult result)
    {
        int i;

        switch (id)
        {
            case 6:

                return;

            case 7:

                if (this.items.size() > 0)
                {
                    if (this.items.elementAt(this.items.size() - 1) instanceof PlayerInfo)
                    {
                        return;
                    }
                }

                break;

            case 8:
            case 10:

                if (this.items.size() > 0)
                {
                    if (this.items.elementAt(this.items.size() - 1) instanceof OpponentInfo)
                    {
                        return;
                    }
                }

                break;

            case 9:

                // Merge all elements and unique them.
                this.rankList.removeAllElements();

                // rankList is rebuilt from items each time, taking only TextRecords in their
                // arrival order; other item types are skipped.
                for (i = 0;
                     this.items != null && i < this.items.size();
                     ++i)
                {
                    if (this.items.elementAt(i) instanceof TextRecord)
                    {
                        final TextRecord record;
                        record = (TextRecord) this.items.elementAt(i);

                        int j;

                        for (j = 0; j < this.rankList.size(); ++j)
                        {
                            final TextRecord other;
                            other = (TextRecord) this.rankList.elementAt(j);

                            // Names are filled by getString, so they are never null here and
                            // equals needs no null check.
                            if (record.name.equals(other.name))
                            {
                                break;
                            }
                        }

                        // A new name is appended; the first record for a name is kept and later
                        // duplicates are dropped, so names A, B, A give A, B.
                        if (j == this.rankList.size()) // A different item
                        {
                            // The list is capped at 50: before the 51st distinct name the oldest
                            // entry is removed, so a name evicted earlier can be added again
                            // later.
                            if (this.rankList.size() == 50)
                            {
                                this.rankList.removeElementAt(0);
                            }

                            this.rankList.addElement(record);
                        }
                    }
                }

                break;

            default:

                break;
        }
    }

    /**
     * Get rank list.
     * @return an array of TextRecord.
     */
    public final TextRecord[] getRankList()
    {
        final TextRecord[] result;
        // The array is sized to the current list, so an empty list yields an empty array, never
        // null.
        result = new TextRecord[this.rankList.size()];

        if (this.rankList.size() > 0)
        {
            // copyInto copies references, so callers share the TextRecord objects with rankList
            // but not the list itself.
            this.rankList.copyInto(result);
        }

        return result;
    }

    /**
     * Clear the rank list.
     */
    public final void clearRankList()
    {
        // Only rankList is cleared; items is left for handleResponses to empty.
        this.rankList.removeAllElements();
    }
}
