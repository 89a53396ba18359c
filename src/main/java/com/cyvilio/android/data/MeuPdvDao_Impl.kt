/*
 * Implements the MeuPdvDao interface on a Room database and turns each call into SQL against three
 * tables: products, app_state and outbox. Inserts use three adapters built once in init. Every
 * write method runs in a read-write transaction through performSuspending, and one-shot reads run
 * read-only without a transaction. The live product queries use createFlow, which runs the query
 * again and emits a new list whenever products changes. The outbox methods form a queue: enqueue
 * adds a row, pending picks work, markSending claims it, markSent or markFailed settles it,
 * recoverInterrupted resets stale claims and pruneSent removes old sent rows.
 */
package com.cyvilio.android.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds no mutable state beyond the database and three insert adapters. Each query method prepares
 * its own statement and closes it in a finally block, so an exception thrown while stepping or
 * reading does not leave a statement open.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MeuPdvDao_Impl(
  __db: RoomDatabase,
) : MeuPdvDao {
  /**
   * Every query, flow and transaction in this class goes through this database; performSuspending
   * and createFlow take it to get a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by upsertProducts; each ProductEntity it receives becomes one execution
   * of the INSERT OR REPLACE below.
   */
  private val __insertAdapterOfProductEntity: EntityInsertAdapter<ProductEntity>

  /**
   * Used by saveState to write a single key/value row.
   */
  private val __insertAdapterOfAppStateEntity: EntityInsertAdapter<AppStateEntity>

  /**
   * Used by enqueue; besides writing the row it can report the row id of the insert.
   */
  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity>
  /**
   * The constructor parameter has the same name as the field, so this. is needed to assign the
   * field instead of assigning the parameter to itself. Each adapter pairs a fixed SQL text with a
   * bind function whose 1-based indices must follow that SQL's column order; changing one without
   * the other would write values into the wrong columns.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfProductEntity = object : EntityInsertAdapter<ProductEntity>() {
      // OR REPLACE makes this an upsert: when the new row collides with an existing key or unique
      // value, SQLite deletes the old row and writes this one. Syncing the same product again
      // therefore overwrites all fourteen columns instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `products` (`id`,`catalogKey`,`revision`,`name`,`barcode`,`sku`,`category`,`unit`,`priceCents`,`costCents`,`stock`,`imageUrl`,`active`,`rawJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Index n binds the n-th column named in the INSERT, so id goes to 1 and rawJson to 14.
      // Prices and costs are whole cents held as Long, while stock is a Double so non-integer
      // stock values are kept.
      protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.catalogKey)
        statement.bindLong(3, entity.revision)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.barcode)
        statement.bindText(6, entity.sku)
        statement.bindText(7, entity.category)
        statement.bindText(8, entity.unit)
        statement.bindLong(9, entity.priceCents)
        statement.bindLong(10, entity.costCents)
        statement.bindDouble(11, entity.stock)
        statement.bindText(12, entity.imageUrl)
        // SQLite has no boolean type, so active is stored as 1 or 0; the readers below map any
        // nonzero value back to true.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindText(14, entity.rawJson)
      }
    }
    this.__insertAdapterOfAppStateEntity = object : EntityInsertAdapter<AppStateEntity>() {
      // A key that collides with an existing row's key overwrites that row's value instead of
      // raising a constraint error.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_state` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppStateEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
    this.__insertAdapterOfOutboxEntity = object : EntityInsertAdapter<OutboxEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id is still 0 never stores the
      // literal 0 as its id. Any other id is written as given and, because of OR REPLACE, replaces
      // a colliding row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `outbox` (`id`,`operationId`,`type`,`payloadJson`,`status`,`attempts`,`lastError`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // attempts is an Int in the entity but is bound as a Long, since SQLite integers are 64-bit.
      // createdAt and updatedAt are compared with < by the outbox queries below, so they must use
      // the same time unit that callers pass as now, staleBefore and before.
      protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.payloadJson)
        statement.bindText(5, entity.status)
        statement.bindLong(6, entity.attempts.toLong())
        statement.bindText(7, entity.lastError)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  /**
   * Writes the whole list in one read-write transaction, so if one insert throws, the rows before
   * it are rolled back too. An empty list opens and commits a transaction that changes nothing. A
   * committed write to products makes the Flow methods below run their queries again.
   */
  public override suspend fun upsertProducts(rows: List<ProductEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfProductEntity.insert(_connection, rows)
    }
  }

  /**
   * Upserts one key/value pair in its own transaction. The value is read back with state, or with
   * serviceOrderRows for keys that match that method's pattern.
   */
  public override suspend fun saveState(row: AppStateEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAppStateEntity.insert(_connection, row)
    }
  }

  /**
   * Returns the row id of the new outbox row, as reported by insertAndReturnId on the same
   * connection and inside the same transaction as the insert.
   */
  public override suspend fun enqueue(row: OutboxEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfOutboxEntity.insertAndReturnId(_connection, row)
  }

  /**
   * Reads every product row, whether active or not and including rows whose rawJson marks them
   * deleted. There is no ORDER BY, so rows come back in whatever order SQLite returns them, and an
   * empty table gives an empty list.
   */
  public override suspend fun allProductRows169(): List<ProductEntity> {
    val _sql: String = "SELECT * FROM products"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop, so SELECT * works
        // whatever the table's physical column order is. A missing column throws here, before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // step advances to the next row and returns false after the last one, which ends the loop.
        // Each row becomes one ProductEntity, in result order.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          // Reads active as an integer and treats any nonzero value as true, matching the 1/0
          // written by the insert adapter.
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          // The constructor arguments are positional, so their order must follow the order of
          // ProductEntity's declared parameters.
          _item = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup, a step or
        // a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a cold Flow that runs the query when collected and again each time the products table
   * is changed through this database, emitting a new full list each time. Only rows with active =
   * 1 are included. NOCASE folds ASCII letters when sorting by name, so 'apple' comes before
   * 'Banana' although 'B' has the lower code.
   */
  public override fun observeProducts(): Flow<List<ProductEntity>> {
    val _sql: String = "SELECT * FROM products WHERE active = 1 ORDER BY name COLLATE NOCASE"
    // false means the query is not wrapped in a transaction. The table array lists what triggers a
    // new run, so a write to app_state or outbox does not make this query run again.
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike observeProducts, inactive rows are kept. The only filter hides rows whose stored JSON
   * text contains exactly the sequence "deleted":true. ORDER BY active DESC puts active rows (1)
   * before inactive ones (0), and names sort case-insensitively within each group, so an active
   * 'Zeta' is listed before an inactive 'Alpha'.
   */
  public override fun observeAllProducts(): Flow<List<ProductEntity>> {
    // trimIndent removes the shared leading spaces from the multi-line SQL; SQLite treats the
    // remaining line breaks as whitespace.
    val _sql: String = """
        SELECT * FROM products
        WHERE rawJson NOT LIKE '%"deleted":true%'
        ORDER BY active DESC, name COLLATE NOCASE
    """.trimIndent()
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Searches name, barcode and sku for a substring among active products, sorts by name and keeps
   * at most 250 rows. SQLite's LIKE ignores case for ASCII letters. With an empty term the pattern
   * becomes '%%', which matches any non-null text, so every active product with a name qualifies
   * and the first 250 by name are returned. The flow runs again on product changes, but a
   * different term needs a new call.
   */
  public override fun searchProducts(term: String): Flow<List<ProductEntity>> {
    val _sql: String = """
        SELECT * FROM products
        WHERE active = 1 AND (name LIKE '%' || ? || '%' OR barcode LIKE '%' || ? || '%' OR sku LIKE '%' || ? || '%')
        ORDER BY name COLLATE NOCASE
        LIMIT 250
    """.trimIndent()
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same term fills all three placeholders, numbered from 1. A placeholder left unbound
        // would be NULL, and the NULL pattern would match nothing for that column.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, term)
        _argIndex = 2
        _stmt.bindText(_argIndex, term)
        _argIndex = 3
        _stmt.bindText(_argIndex, term)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same three-column substring search as searchProducts, but over every row not marked
   * deleted, with active rows first and a larger cap of 500. For example, the term '12' with an
   * inactive product whose sku is 'A12' and an active product named 'Box 12' returns the active
   * product first and then the inactive one.
   */
  public override fun searchAllProducts(term: String): Flow<List<ProductEntity>> {
    val _sql: String = """
        SELECT * FROM products
        WHERE rawJson NOT LIKE '%"deleted":true%'
          AND (name LIKE '%' || ? || '%' OR barcode LIKE '%' || ? || '%' OR sku LIKE '%' || ? || '%')
        ORDER BY active DESC, name COLLATE NOCASE
        LIMIT 500
    """.trimIndent()
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, term)
        _argIndex = 2
        _stmt.bindText(_argIndex, term)
        _argIndex = 3
        _stmt.bindText(_argIndex, term)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one active product whose barcode or sku equals the code, ignoring case. When several
   * rows match, rows whose barcode equals the code under the column's own collation rank first,
   * because the third placeholder has no NOCASE; name decides among the rest. Example: for code
   * '789', product X with barcode '789' ranks 0 and product Y with sku '789' ranks 1, so X is
   * returned. When nothing matches, the result is null.
   */
  public override suspend fun findProductByCode(code: String): ProductEntity? {
    val _sql: String = """
        SELECT * FROM products
        WHERE active = 1 AND (barcode = ? COLLATE NOCASE OR sku = ? COLLATE NOCASE)
        ORDER BY CASE WHEN barcode = ? THEN 0 ELSE 1 END, name COLLATE NOCASE LIMIT 1
    """.trimIndent()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        _argIndex = 2
        _stmt.bindText(_argIndex, code)
        _argIndex = 3
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        // Because of LIMIT 1, at most one step is needed; when step returns false, the result is
        // null.
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _result = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like findProductByCode, except that inactive products qualify too, as long as their JSON
   * is not marked deleted. active DESC is the first sort key, so an active product that matches
   * only by sku is preferred to an inactive product that matches by barcode.
   */
  public override suspend fun findAnyProductByCode(code: String): ProductEntity? {
    val _sql: String = """
        SELECT * FROM products
        WHERE rawJson NOT LIKE '%"deleted":true%' AND (barcode = ? COLLATE NOCASE OR sku = ? COLLATE NOCASE)
        ORDER BY active DESC, CASE WHEN barcode = ? THEN 0 ELSE 1 END, name COLLATE NOCASE LIMIT 1
    """.trimIndent()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        _argIndex = 2
        _stmt.bindText(_argIndex, code)
        _argIndex = 3
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _result = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a row by exact id with no active or deleted filter, so it can return inactive rows and
   * rows whose JSON is marked deleted. Returns null when no row has that id.
   */
  public override suspend fun findProductById(id: String): ProductEntity? {
    val _sql: String = "SELECT * FROM products WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _result = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns active products whose raw JSON text contains the code anywhere, not in one particular
   * field, sorted by name and capped at 250. The results are only candidates: the query does not
   * check which part of the JSON holds the code. An empty code matches every active product.
   */
  public override suspend fun findVariantCandidates(code: String): List<ProductEntity> {
    val _sql: String = """
        SELECT * FROM products
        WHERE active = 1 AND rawJson LIKE '%' || ? || '%'
        ORDER BY name COLLATE NOCASE
        LIMIT 250
    """.trimIndent()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same substring match over rawJson as findVariantCandidates, but inactive products
   * qualify too, except those whose JSON is marked deleted. Active rows come first, then names
   * sort case-insensitively, still capped at 250.
   */
  public override suspend fun findAnyVariantCandidates(code: String): List<ProductEntity> {
    val _sql: String = """
        SELECT * FROM products
        WHERE rawJson NOT LIKE '%"deleted":true%' AND rawJson LIKE '%' || ? || '%'
        ORDER BY active DESC, name COLLATE NOCASE
        LIMIT 250
    """.trimIndent()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfPriceCents: Int = getColumnIndexOrThrow(_stmt, "priceCents")
        val _columnIndexOfCostCents: Int = getColumnIndexOrThrow(_stmt, "costCents")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpPriceCents: Long
          _tmpPriceCents = _stmt.getLong(_columnIndexOfPriceCents)
          val _tmpCostCents: Long
          _tmpCostCents = _stmt.getLong(_columnIndexOfCostCents)
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          _item = ProductEntity(_tmpId,_tmpCatalogKey,_tmpRevision,_tmpName,_tmpBarcode,_tmpSku,_tmpCategory,_tmpUnit,_tmpPriceCents,_tmpCostCents,_tmpStock,_tmpImageUrl,_tmpActive,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the value for a key. It returns null both when no row has the key and when the stored
   * value is NULL, so a caller cannot tell these apart. The value is read by position 0 because
   * the query selects only that one column.
   */
  public override suspend fun state(key: String): String? {
    val _sql: String = "SELECT value FROM app_state WHERE `key` = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every app_state row whose key matches the LIKE pattern 'service_order165:%', that is,
   * that text followed by any suffix, with ASCII letters compared case-insensitively. There is no
   * ORDER BY, so the order of the rows is not defined.
   */
  public override suspend fun serviceOrderRows(): List<AppStateEntity> {
    val _sql: String = "SELECT * FROM app_state WHERE `key` LIKE 'service_order165:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<AppStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppStateEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = AppStateEntity(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks up to limit outbox rows that can still be sent, meaning their status is 'pending',
   * 'failed' or 'blocked'; 'sending' and 'sent' rows are left out. The oldest createdAt comes
   * first, and id breaks ties: rows (id 5, createdAt 100), (id 3, createdAt 100) and (id 1,
   * createdAt 200) come back as 3, 5, 1. A limit of 0 returns nothing, and in SQLite a negative
   * limit sets no upper bound.
   */
  public override suspend fun pending(limit: Int): List<OutboxEntity> {
    val _sql: String =
        "SELECT * FROM outbox WHERE status IN ('pending','failed','blocked') ORDER BY createdAt,id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          // attempts is stored as a 64-bit integer and narrowed to Int to match the entity field.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = OutboxEntity(_tmpId,_tmpOperationId,_tmpType,_tmpPayloadJson,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts outstanding outbox work. Unlike pending, the count includes 'sending' rows: with one
   * row each in 'pending', 'sending' and 'sent', this returns 2 while pending returns only the
   * 'pending' row. COUNT(*) always yields one row, so the fallback to 0 applies only if step
   * returns no row.
   */
  public override suspend fun pendingCount(): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM outbox WHERE status IN ('pending','failed','sending','blocked')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every product row in one transaction and leaves outbox and app_state untouched.
   * Collected product flows then run again and emit empty lists.
   */
  public override suspend fun clearProducts() {
    val _sql: String = "DELETE FROM products"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE; it produces no result rows, so its return value is not
        // used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves outbox rows stuck in 'sending' to 'failed', which makes pending pick them up again. Each
   * changed row gets now as its updatedAt and a fixed message as its lastError, and attempts stays
   * the same. Only rows whose updatedAt is strictly below staleBefore change: with staleBefore
   * 1000, a row updated at 999 is reset and a row updated at 1000 is not. Returns the number of
   * rows changed.
   */
  public override suspend fun recoverInterrupted(staleBefore: Long, now: Long): Int {
    val _sql: String =
        "UPDATE outbox SET status = 'failed', lastError = 'Envio interrompido; retomada automática.', updatedAt = ? WHERE status = 'sending' AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values are bound in the order their placeholders appear in the SQL: the new updatedAt
        // first, then the cutoff.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, staleBefore)
        _stmt.step()
        // Reads the change count of the UPDATE just stepped on this connection, inside the same
        // transaction, and returns it as the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Claims an outbox row by moving it to 'sending', but only from 'pending', 'failed' or
   * 'blocked'. The result is nonzero when the claim took effect. It is 0 when the id does not
   * exist or the row is already 'sending' or 'sent', so a caller can skip rows it did not claim.
   * The updatedAt written here is what recoverInterrupted later compares with staleBefore.
   */
  public override suspend fun markSending(id: Long, now: Long): Int {
    val _sql: String =
        "UPDATE outbox SET status = 'sending', updatedAt = ? WHERE id = ? AND status IN ('pending','failed','blocked')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status to 'sent' and clears lastError to an empty string, whatever the row's current
   * status is. updatedAt becomes now, and pruneSent later compares it with its cutoff to delete
   * the row.
   */
  public override suspend fun markSent(id: Long, now: Long) {
    val _sql: String =
        "UPDATE outbox SET status = 'sent', lastError = '', updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a failed attempt: status becomes 'failed', lastError holds the given text and attempts
   * grows by one inside the SQL (2 becomes 3), so the current count does not have to be read
   * first. Like markSent, this applies whatever the current status is, and a 'failed' row is
   * returned by pending again.
   */
  public override suspend fun markFailed(
    id: Long,
    error: String,
    now: Long,
  ) {
    val _sql: String =
        "UPDATE outbox SET status = 'failed', attempts = attempts + 1, lastError = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, error)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only 'sent' rows whose updatedAt is strictly before the cutoff; rows in every other
   * status stay, however old. Example: before = 5000 removes a sent row with updatedAt 4999 and
   * keeps one with updatedAt 5000.
   */
  public override suspend fun pruneSent(before: Long) {
    val _sql: String = "DELETE FROM outbox WHERE status = 'sent' AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type-converter classes. Every column maps to a SQLite text,
   * integer or real value, and active is converted to and from 0/1 inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
