select r.id, r.dateTime, r.currencyCode, r.amount, c.latitude, c.longitude, t.value,
ty.value, de.value, tz.value
from {prefix}ExpenseLogRecord lr
join {prefix}ExpenseRecord r on r.id = lr.expenseRecId
left join {prefix}LatLongCoords c on c.pointId =
 (select min(positionId) from {prefix}ExpenseRecordPosition where expenseRecId = r.id)
left join {prefix}PositionTag t on t.positionId =
 (select min(positionId) from {prefix}ExpenseRecordPosition where expenseRecId = r.id)
left join {prefix}ExpenseRecordAttribute ty on ty.expenseRecId = r.id and ty.name = 'type'
left join {prefix}ExpenseRecordAttribute de on de.expenseRecId = r.id and de.name = 'description'
left join {prefix}ExpenseRecordAttribute tz on tz.expenseRecId = r.id and tz.name = 'timeZone'
where lr.expenseLogId = {expenseLogId}
order by r.dateTime, r.id
