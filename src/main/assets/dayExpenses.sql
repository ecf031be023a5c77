select 'expense_' || r.id as name, r.id as id,
strftime('%H:%M', r.dateTime, 'localtime') as time,
cast(cast(round(r.amount * 100) as integer) / 100 as text) || '.' ||
 substr('00' || abs(cast(round(r.amount * 100) as integer) % 100), -2) as amount,
ty.value as type, de.value as description,
cast(c.latitude as text) as latitude, cast(c.longitude as text) as longitude,
t.value as posTag
from {prefix}ExpenseRecord r
left join {prefix}LatLongCoords c on c.pointId =
 (select min(positionId) from {prefix}ExpenseRecordPosition where expenseRecId = r.id)
left join {prefix}PositionTag t on t.positionId =
 (select min(positionId) from {prefix}ExpenseRecordPosition where expenseRecId = r.id)
left join {prefix}ExpenseRecordAttribute ty on ty.expenseRecId = r.id and ty.name = 'type'
left join {prefix}ExpenseRecordAttribute de on de.expenseRecId = r.id and de.name = 'description'
where date(r.dateTime, 'localtime') = '{dayName}'
order by r.dateTime, r.id
