delete from {prefix}PositionTag
where positionId in (
 select rp.positionId from {prefix}ExpenseRecordPosition rp
 join {prefix}ExpenseLogRecord lr on lr.expenseRecId = rp.expenseRecId
 where lr.expenseLogId = {expenseLogId}
)
