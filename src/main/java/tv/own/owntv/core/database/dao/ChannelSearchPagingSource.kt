/*
 * Turns one page of a raw channel-search query into ChannelEntity objects for Room's limit/offset
 * paging. LimitOffsetPagingSource calls convertRows with the page statement. This class runs it
 * through performSuspending, binds its arguments, finds every column by name, and maps each row.
 * The prepared statement is closed in a finally block, whether reading succeeds or fails.
 */
package tv.own.owntv.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * Paging-источник для поиска каналов: читает страницу строк по запросу
 * с LIMIT/OFFSET и преобразует их в [ChannelEntity].
 */
class ChannelSearchPagingSource internal constructor(
    statement: RoomRawQuery,
    db: RoomDatabase,
    tables: Array<String>,
) : LimitOffsetPagingSource<ChannelEntity>(statement, db, *tables) {
    /**
     * The list holds exactly the rows the statement yields, so a short last page gives fewer
     * entities than a full one.
     */
    override suspend fun convertRows(
        statement: RoomRawQuery,
        itemCount: Int,
    ): List<ChannelEntity> = performSuspending(db, true, false) { connection ->
        val stmt = connection.prepare(statement.sql)
        // Arguments must be bound before the first step(), because SQLite reads any placeholder
        // left unbound as NULL.
        statement.getBindingFunction().invoke(stmt)
        try {
            // Column positions are looked up once by name before the loop, so the query may return
            // columns in any order. A missing column throws here, and the finally block still
            // closes the statement.
            val idIndex = getColumnIndexOrThrow(stmt, "id")
            val sourceIdIndex = getColumnIndexOrThrow(stmt, "sourceId")
            val categoryIdIndex = getColumnIndexOrThrow(stmt, "categoryId")
            val nameIndex = getColumnIndexOrThrow(stmt, "name")
            val logoUrlIndex = getColumnIndexOrThrow(stmt, "logoUrl")
            val streamUrlIndex = getColumnIndexOrThrow(stmt, "streamUrl")
            val epgChannelIdIndex = getColumnIndexOrThrow(stmt, "epgChannelId")
            val numberIndex = getColumnIndexOrThrow(stmt, "number")
            val remoteIdIndex = getColumnIndexOrThrow(stmt, "remoteId")
            val sortOrderIndex = getColumnIndexOrThrow(stmt, "sortOrder")
            val catchupIndex = getColumnIndexOrThrow(stmt, "catchup")
            val catchupDaysIndex = getColumnIndexOrThrow(stmt, "catchupDays")
            val catchupSourceIndex = getColumnIndexOrThrow(stmt, "catchupSource")
            buildList {
                // step() moves to the next row and returns false after the last one, so an empty
                // page gives an empty list.
                while (stmt.step()) {
                    // Nullable columns are checked with isNull before they are read. Integer
                    // columns are read as Long and narrowed with toInt(). catchup is true for any
                    // nonzero value, so 2 maps to true and 0 maps to false.
                    add(
                        ChannelEntity(
                            id = stmt.getLong(idIndex),
                            sourceId = stmt.getLong(sourceIdIndex),
                            categoryId = if (stmt.isNull(categoryIdIndex)) null else stmt.getLong(categoryIdIndex),
                            name = stmt.getText(nameIndex),
                            logoUrl = if (stmt.isNull(logoUrlIndex)) null else stmt.getText(logoUrlIndex),
                            streamUrl = stmt.getText(streamUrlIndex),
                            epgChannelId = if (stmt.isNull(epgChannelIdIndex)) null else stmt.getText(epgChannelIdIndex),
                            number = if (stmt.isNull(numberIndex)) null else stmt.getLong(numberIndex).toInt(),
                            remoteId = if (stmt.isNull(remoteIdIndex)) null else stmt.getText(remoteIdIndex),
                            sortOrder = stmt.getLong(sortOrderIndex).toInt(),
                            catchup = stmt.getLong(catchupIndex).toInt() != 0,
                            catchupDays = stmt.getLong(catchupDaysIndex).toInt(),
                            catchupSource = if (stmt.isNull(catchupSourceIndex)) null else stmt.getText(catchupSourceIndex),
                        ),
                    )
                }
            }
        } finally {
            // Runs on both normal return and exception, so the statement never outlives this call.
            stmt.close()
        }
    }
}
