select date(dateTime, 'localtime') as name,
cast(strftime('%s', min(dateTime)) as integer) as dateTime,
cast(strftime('%w', min(dateTime), 'localtime') as integer) as day,
count(*) as count
from {prefix}ExpenseRecord
where strftime('%Y-%m', dateTime, 'localtime') = '{monthName}'
group by name
order by name
